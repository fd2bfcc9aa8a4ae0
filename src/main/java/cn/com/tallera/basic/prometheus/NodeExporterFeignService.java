/*
 * Declares a Feign client for the node-exporter service with one call that fetches its root page
 * as text. It is registered only when Feign and Hystrix are present and Consul is enabled. On
 * failure, the nested fallback factory returns a replacement whose index answers a fixed message.
 */
package cn.com.tallera.basic.prometheus;

import cn.com.tallera.common.anno.KqOpenApi;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;

@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(name = "node-exporter", fallbackFactory = NodeExporterFeignService.PrometheusNodeExporterFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface NodeExporterFeignService {
  /**
   * 首页
   */
  @KqOpenApi(name = "index",
      description = "获取prometheus 首页信息")
  @GetMapping("/")
  String index();

  /**
   * Feign fallback class
   */
  @ConditionalOnClass({ Feign.class, Hystrix.class })
  @Component
  class PrometheusNodeExporterFallbackFactory implements FallbackFactory<NodeExporterFeignService> {
    @Override
    public NodeExporterFeignService create(Throwable throwable) {
      return new NodeExporterFeignService() {
        @Override
        public String index() {
          // Callers get this literal text instead of an exception, so they must check for it
          // before treating the result as page content.
          return "metrics fail";
        }
      };
    }

  }
}
