/*
 * Declares a Spring Cloud OpenFeign client for the monitor-service service that drives four
 * internal admin endpoints: toggling whether access logs record request and response bodies,
 * setting the ROOT logger level, switching agent data push on or off, and reading the current
 * monitoring status. Feign turns each call into an HTTP request. When a call fails, the nested
 * fallback factory supplies a replacement implementation that answers with the string FAIL instead
 * of throwing, so callers must compare results against that value.
 */
package cn.com.tallera.basic.monitor;

import cn.com.tallera.common.anno.KqOpenApi;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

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
 * The client is registered only when Feign and Hystrix are on the classpath and
 * spring.cloud.consul.enabled is exactly true. contextId keeps this client's bean apart from other
 * clients that target the same monitor-service name.
 */
@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(name = "monitor-service",
        fallbackFactory = ObservabilityFeignService.MonitorServiceObservabilityFeignServiceFallbackFactory.class,
        contextId = "monitorObservabilityFeignService")
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface ObservabilityFeignService {
    
    /**
     * 设置AccessLog是否记录入参出参
     * @param isEnable
     * @param isBase64
     * @param isSubStr
     */
    @KqOpenApi(name = "AccessLog中是否记录入参出参",
            description = "AccessLog中是否记录入参出参")
    @PostMapping("/inner/accesslog/toggleRecordReqAndRespAccessLog/{isEnable}")
    String recordReqAndRespAccessLog(
            @PathVariable boolean isEnable, 
            @RequestParam(required = false) boolean isBase64, 
            @RequestParam(required = false) boolean isSubStr);
    
    /**
     * 设置ROOT日志级别
     * @param configuredLevel
     */
    @KqOpenApi(name = "设置ROOT日志级别",
            description = "设置ROOT日志级别")
    @PostMapping("/inner/loggers/rootLoggerLevel/{configuredLevel}")
    String setRootLoggerLevel(@PathVariable LogLevel configuredLevel);
    
    /**
     * 开启关闭Agent端数据上报
     * @param isEnable
     */
    @KqOpenApi(name = "toggleAgentPushDataToServer",
            description = "开启/关闭Agent端向服务端推送监控数据")
    @PostMapping("/inner/sw/toggleAgentPushDataToServer")
    String toggleSWAgentPushDataToServer(@RequestParam boolean isEnable);
    
    /**
     * 监控相关状态
     */
    @GetMapping("/inner/sw/getCurrentStatus")
    Object getCurrentStatus();

    // Registered as a Spring bean under the same classpath condition, so the Feign client can find
    // it as its fallback factory.
    @ConditionalOnClass({ Feign.class, Hystrix.class })
    @Component
    class MonitorServiceObservabilityFeignServiceFallbackFactory implements FallbackFactory<ObservabilityFeignService> {
        @Override
        public ObservabilityFeignService create(Throwable cause) {
            return new ObservabilityFeignService() {
                @Override
                public String setRootLoggerLevel(LogLevel configuredLevel) {
                    return "FAIL";
                }

                @Override
                public String toggleSWAgentPushDataToServer(boolean isEnable) {
                    return "FAIL";
                }

                @Override
                public Object getCurrentStatus() {
                    // The declared return type is Object, but the fallback yields a String, so
                    // callers cannot expect a structured status after a failure.
                    return "FAIL";
                }

                @Override
                public String recordReqAndRespAccessLog(boolean isEnable, boolean isBase64, boolean isSubStr) {
                    return "FAIL";
                }
            };
        }
    }
}
