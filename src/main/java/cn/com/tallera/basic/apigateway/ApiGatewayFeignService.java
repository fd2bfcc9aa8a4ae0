package cn.com.tallera.basic.apigateway;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * {@code FeignClient} 用于多子域路径接口使用
 */
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
@FeignClient(contextId = "ApiGatewayFeignService", name = "api-gateway", fallbackFactory = ApiGatewayFeignService.ApiGatewayFeignServiceFallbackFactory.class)
public interface ApiGatewayFeignService {

    /**
     * {@code 多子域端口列表}
     *
     * @return {@code KqRespEntity<String[]>}
     */
    @ResponseBody
    @ApiOperation(value = "多子域端口列表", notes = "多子域端口列表")
    @GetMapping(value = "/inner/multiport/list")
    KqRespEntity<String[]> list();

    /**
     * {@code ApiGatewayFeignServiceFallback} 调用异常服务降级
     */
    @Component
    @ConditionalOnClass({Feign.class, Hystrix.class})
    class ApiGatewayFeignServiceFallbackFactory implements FallbackFactory<ApiGatewayFeignService> {

        // Logs the cause of each fallback call so the failure is not lost behind the degraded
        // response.
        private final static Logger log = LoggerFactory.getLogger(ApiGatewayFeignServiceFallbackFactory.class);

        @Override
        public ApiGatewayFeignService create(Throwable cause) {
            // A new anonymous client is built per failure so that its list method can capture the
            // specific cause.
            return new ApiGatewayFeignService() {
                @Override
                public KqRespEntity<String[]> list() {
                    log.error(cause.getMessage(), cause);
                    // The data array has one element, the cause message, so a caller can read why
                    // the gateway call failed.
                    return KqRespEntity.makeResp(KqRespCode.SERVICE_UNAVAILABLE, new String[]{cause.getMessage()});
                }
            };
        }
    }
}
