/*
 * Declares a Feign client for the prometheus service with a config reload POST and with instant
 * and range queries against its HTTP query API, each returning the raw response body as a String.
 * Registration needs Feign, Hystrix and Consul enabled. On failure, the fallback factory returns a
 * replacement whose query methods produce a JSON error object built from the failure's message,
 * while reload returns plain text.
 */
package cn.com.tallera.basic.prometheus;

import cn.com.tallera.common.anno.KqOpenApi;

import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(name = "prometheus", fallbackFactory = PrometheusFeignService.PrometheusFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface PrometheusFeignService {
  /**
   * 刷新配置
   */
  @KqOpenApi(name = "刷新",
      description = "刷新prometheus配置")
  @PostMapping("/-/reload")
  String reload();

  /**
   * 数据查询
   * @param query 公式{instance="服务器地址",job="prometheus"}
   * @param time 时间戳 time=1560398884965
   */
  @KqOpenApi(name = "瞬时查询",
      description = "瞬时查询")
  @GetMapping("/api/v1/query")
  String query(@RequestParam("query") String query, @RequestParam("time") Long time);

  @KqOpenApi(name = "范围查询",
      description = "范围查询")
  @GetMapping("/api/v1/query_range")
  String queryRange(@RequestParam("query") String query, @RequestParam("start") Long start,
      @RequestParam("end") Long end, @RequestParam("step") String step);

  /**
   * Feign fallback class
   */
  @ConditionalOnClass({ Feign.class, Hystrix.class })
  @Component
  class PrometheusFallbackFactory implements FallbackFactory<PrometheusFeignService> {
    @Override
    public PrometheusFeignService create(Throwable throwable) {
      // Both query methods of this fallback instance share one map. status and error are fixed at
      // creation, and each call overwrites errorType, so the JSON reflects the method called last.
      final Map<String, Object> map = new HashMap<>(3);
      map.put("status", "error");
      map.put("error", throwable.getMessage());
      return new PrometheusFeignService() {
        @Override
        public String reload() {
          return "openlog fail";
        }

        @Override
        public String query(String query, Long time) {
          map.put("errorType", "query feign fail");
          // fastjson serialises the map, for example to
          // {"status":"error","error":"<message>","errorType":"query feign fail"}, using the same
          // field names as a Prometheus error reply.
          return JSONObject.toJSONString(map);
        }

        @Override
        public String queryRange(String query, Long start, Long end, String step) {
          map.put("errorType", "queryRange feign fail");
          return JSONObject.toJSONString(map);
        }

      };
    }

  }
}
