/*
 * Declares a second gis-manager client for runtime observability switches under the /inner/ path
 * prefix. Its calls toggle whether access logs record request and response bodies, set the root
 * log level, and make two deprecated calls about agent data push. The nested fallback factory
 * answers failures with an implementation that returns the string "FAIL" from every method and
 * ignores the cause. The same Feign, Hystrix and Consul conditions as the other gis-manager
 * clients gate its creation.
 */
package cn.com.tallera.basic.gismanager;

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
 * contextId gives this client its own Spring context and bean name. This lets it share the name
 * gis-manager with the other clients without their configurations clashing.
 */
@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(path = "/inner/", name = "gis-manager", contextId = "gisManagerObservabilityFeignService", fallbackFactory = ObservabilityFeignService.GisManagerObservabilityFeignServiceFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface ObservabilityFeignService {

    // isEnable goes in the URL path, while isBase64 and isSubStr are query parameters. Because
    // they are primitive booleans, they can never be null and are always sent.
    @KqOpenApi(name = "AccessLog中是否记录入参出参", description = "AccessLog中是否记录入参出参")
    @PostMapping(value = "/accesslog/toggleRecordReqAndRespAccessLog/{isEnable}")
    public String recordReqAndRespAccessLog(@PathVariable boolean isEnable, @RequestParam(required = false) boolean isBase64, @RequestParam(required = false) boolean isSubStr);

    // The LogLevel constant's name fills the path, so DEBUG, for example, yields
    // /loggers/rootLoggerLevel/DEBUG under the /inner/ prefix.
    @KqOpenApi(name = "设置ROOT日志级别", description = "设置ROOT日志级别")
    @PostMapping(value = "/loggers/rootLoggerLevel/{configuredLevel}")
    public String setRootLoggerLevel(@PathVariable LogLevel configuredLevel);

    @Deprecated
    @KqOpenApi(name = "toggleAgentPushDataToServer", description = "开启/关闭Agent端向服务端推送监控数据")
    @PostMapping(value = "/sw/toggleAgentPushDataToServer")
    public String toggleSWAgentPushDataToServer(@RequestParam boolean isEnable);

    @Deprecated
    @GetMapping("/sw/getCurrentStatus")
    public Object getCurrentStatus();

    // Registered as a component so that Spring Cloud OpenFeign can find the factory named in the
    // FeignClient annotation.
    @ConditionalOnClass({ Feign.class, Hystrix.class })
    @Component
    public static class GisManagerObservabilityFeignServiceFallbackFactory implements FallbackFactory<ObservabilityFeignService> {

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
                    // Returns the same "FAIL" string as the other methods even though the declared
                    // type is Object, so the type alone does not show that the fallback answered.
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
