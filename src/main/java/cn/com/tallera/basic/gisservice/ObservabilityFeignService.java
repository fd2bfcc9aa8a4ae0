/*
 * Declares a Feign client for the observability endpoints of the gis-service application: toggling
 * access-log payload recording and agent data push, setting the root log level, searching logs and
 * reading status. The base path comes from KQGIS_CTX_PATH and defaults to /kqgis. The client is
 * set up only when Feign and Hystrix are on the classpath and spring.cloud.consul.enabled is true.
 * Whenever the fallback is used, every method returns the string FAIL.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.anno.KqOpenApi;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import io.swagger.annotations.ApiParam;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.logging.LogLevel;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 可观测性FeignService
 */
@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = ObservabilityFeignService.GisServiceObservabilityFeignServiceFallbackFactory.class, contextId = "gisServiceObservabilityFeignService")
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface ObservabilityFeignService {

    // The flag is sent as a path segment, so the URL ends with true or false.
    @KqOpenApi(name = "AccessLog中是否记录入参出参", description = "AccessLog中是否记录入参出参")
    @PostMapping("/inner/accesslog/toggleRecordReqAndRespAccessLog/{isEnable}")
    String recordReqAndRespAccessLog(@PathVariable final boolean isEnable);

    @Deprecated
    @KqOpenApi(name = "查询日志", description = "查询日志")
    @PostMapping("/inner/loggers/findLog")
    String findLog(@RequestParam(required = true) final String kw,
                          @ApiParam(value = "grep命令后置参数, 典型的有: -A 5 (后5行)", defaultValue = "") final @RequestParam(required = false) String appendCommandParams);

    // The level is a Spring Boot LogLevel enum placed in the path, so it is sent by its constant
    // name, such as DEBUG.
    @KqOpenApi(name = "设置ROOT日志级别", description = "设置ROOT日志级别")
    @PostMapping("/inner/loggers/rootLoggerLevel/{configuredLevel}")
    String setRootLoggerLevel(@PathVariable LogLevel configuredLevel);

    @KqOpenApi(name = "toggleAgentPushDataToServer", description = "开启/关闭Agent端向服务端推送监控数据")
    @PostMapping("/inner/sw/toggleAgentPushDataToServer")
    String toggleSWAgentPushDataToServer(@RequestParam final boolean isEnable);

    // This is the only method here without a KqOpenApi annotation, and it returns an untyped
    // Object.
    @GetMapping("/inner/sw/getCurrentStatus")
    Object getCurrentStatus();

    // The response is declared as JSON but comes back as a raw String for the caller to parse.
    @KqOpenApi(name = "获取服务状态信息", description = "获取服务状态信息")
    @GetMapping(value = "/manager/services/state", produces = "application/json")
    String getServiceState(@RequestParam final String serviceName);

    // It is registered as a Spring component under the same classpath condition, so the
    // FeignClient annotation can resolve it as its fallback factory.
    @ConditionalOnClass({ Feign.class, Hystrix.class })
    @Component
    class GisServiceObservabilityFeignServiceFallbackFactory implements FallbackFactory<ObservabilityFeignService> {

        // The cause is ignored, and a new anonymous client is built on each call.
        @Override
        public ObservabilityFeignService create(final Throwable cause) {
            return new ObservabilityFeignService() {

                @Override
                public String findLog(final String kw, final String appendCommandParams) {
                    return "FAIL";
                }

                @Override
                public String setRootLoggerLevel(final LogLevel configuredLevel) {
                    return "FAIL";
                }

                @Override
                public String getServiceState(final String serviceName) {
                    return "FAIL";
                }

                @Override
                public String toggleSWAgentPushDataToServer(final boolean isEnable) {
                    return "FAIL";
                }

                @Override
                public Object getCurrentStatus() {
                    // Returns the String FAIL through the Object return type, like the other
                    // methods.
                    return "FAIL";
                }

                @Override
                public String recordReqAndRespAccessLog(final boolean isEnable) {
                    return "FAIL";
                }
            };
        }
    }
}
