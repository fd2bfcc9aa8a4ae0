/*
 * Central Feign setup, registered before Spring Cloud's own Feign auto-configuration. Connect and
 * read timeouts come from ribbon properties, and header-level logging goes through a custom
 * logger. A Hystrix builder and a targeter work together so that each client's declared
 * fallbackFactory wraps its calls. The file also registers two request-header interceptors and an
 * error decoder. That decoder turns HTTP 400–500 replies into KqHystrixBadRequestException, taking
 * the message from whichever of three known response body shapes matches.
 */
package cn.com.tallera.basic.config;

import cn.com.tallera.common.exception.KqHystrixBadRequestException;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandProperties;

import feign.Feign;
import feign.FeignException;
import feign.Logger;
import feign.Request;
import feign.Response;
import feign.Target;
import feign.codec.ErrorDecoder;
import feign.hystrix.FallbackFactory;
import feign.hystrix.HystrixFeign;

import java.io.Reader;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.cloud.openfeign.FeignContext;
import org.springframework.cloud.openfeign.Targeter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;

/**
 * {@code FeignConfig }
 *
 */
@Configuration
@ConditionalOnClass(Feign.class)
@AutoConfigureBefore(FeignAutoConfiguration.class)
public class FeignConfig {

    /**
     * Defaults to 1000 ms when the property is absent.
     */
    @Value("${ribbon.ConnectTimeout:1000}")
    int connectTimeout;

    /**
     * Defaults to 15000 ms; it is also reused as the Hystrix command timeout below.
     */
    @Value("${ribbon.ReadTimeout:15000}")
    int readTimeout;

    @Bean
    public Request.Options options() {
        // The final true lets Feign follow redirects.
        return new Request.Options(this.connectTimeout, TimeUnit.MILLISECONDS, this.readTimeout, TimeUnit.MILLISECONDS, true);
    }

    @Bean
    public Logger.Level loggerLevel() {
        // HEADERS logs the request and response lines plus headers, but not bodies.
        return Logger.Level.HEADERS;
    }

    /**
     * 调试用日志
     */
    @Bean
    @Primary
    public Logger feignDebugLogger() {
        return new FeignDebugLogger("cn.com.tallera.common.feignclient");
    }

    /**
     * Hystrix 构建器：信号量隔离（拦截器在调用线程中读取线程上下文），超时与读超时一致
     */
    @Bean
    @Primary
    @Scope("prototype")
    public Feign.Builder feignHystrixBuilder() {
        // Prototype scope gives each Feign client its own builder. The group key is the target
        // name and the command key is the per-method config key, so each method gets its own
        // Hystrix command. The Hystrix timeout equals the read timeout, e.g. 15000 ms by default.
        return HystrixFeign.builder().setterFactory((target, method) -> HystrixCommand.Setter
                .withGroupKey(HystrixCommandGroupKey.Factory.asKey(target.name()))
                .andCommandKey(HystrixCommandKey.Factory.asKey(Feign.configKey(target.type(), method)))
                .andCommandPropertiesDefaults(HystrixCommandProperties.Setter()
                        .withExecutionIsolationStrategy(HystrixCommandProperties.ExecutionIsolationStrategy.SEMAPHORE)
                        .withExecutionTimeoutInMilliseconds(this.readTimeout)));
    }

    /**
     * 使用 @FeignClient 声明的 fallbackFactory 构建 Hystrix 客户端
     */
    @Bean
    public Targeter feignHystrixTargeter() {
        return new Targeter() {
            @Override
            public <T> T target(FeignClientFactoryBean factory, Feign.Builder feign, FeignContext context,
                    Target.HardCodedTarget<T> target) {
                // void.class is what getFallbackFactory returns when no fallbackFactory is
                // declared, so such clients and non-Hystrix builders are targeted without a
                // fallback.
                if (!(feign instanceof HystrixFeign.Builder) || factory.getFallbackFactory() == void.class) {
                    return feign.target(target);
                }
                // The contextId is preferred over the name; for example, ApiGatewayFeignService's
                // fallback factory is looked up in the ApiGatewayFeignService context.
                String name = StrUtil.blankToDefault(factory.getContextId(), factory.getName());
                FallbackFactory<? extends T> fallbackFactory = (FallbackFactory<? extends T>) context.getInstance(name,
                        factory.getFallbackFactory());
                return ((HystrixFeign.Builder) feign).target(target, fallbackFactory);
            }
        };
    }

    @Bean
    public FeignRequestHeaderInterceptor feignRequestHeaderInterceptor() {
        return new FeignRequestHeaderInterceptor();
    }

    @Bean
    public FeignHeaderConfig feignHeaderConfig() {
        return new FeignHeaderConfig();
    }

    @Bean
    public FeignErrorDecoder feignErrorDecoder() {
        return new FeignErrorDecoder();
    }

    /**
     * 定制错误解码器
     */
    public static class FeignErrorDecoder implements ErrorDecoder {

        private static final org.slf4j.Logger log = LoggerFactory.getLogger(FeignErrorDecoder.class);

        @Override
        public Exception decode(String methodKey, Response response) {

            // The status is mutable because a parsed body may supply its own status, or a read
            // failure may replace it with 417.
            int status = response.status();

            log.error("### current error made by: [ {} ], status is [ {} ], reason is [ {} ]",
                    methodKey, status, response.reason());

            // Only 400 through 500 inclusive are mapped to KqHystrixBadRequestException; for
            // example, 503 falls to the generic FeignException at the end.
            if (status >= HttpStatus.BAD_REQUEST.value() && status <= HttpStatus.INTERNAL_SERVER_ERROR.value()) {

                // The HTTP reason phrase is the default message when the body gives none.
                String message = response.reason();

                if (response.body() == null) {
                    return new KqHystrixBadRequestException(status, message);
                }

                // try-with-resources closes the body reader once it has been read.
                try (Reader reader = response.body().asReader(response.charset())) {

                    String result = IoUtil.read(reader);

                    log.error("### current feign response error result is [ {} ]", result);

                    if (StrUtil.isNotBlank(result)) {
                        // First shape: the message and status are taken from the body only when
                        // msg, code and status are all present. For example, a reply with HTTP 500
                        // but body status 404 yields status 404.
                        KqRespEntity<?> respEntity = JSON.parseObject(result, KqRespEntity.class);

                        if (StrUtil.isNotBlank(respEntity.getMsg()) && respEntity.getCode() != null && respEntity.getStatus() != null) {
                            message = respEntity.getMsg();
                            status = respEntity.getStatus();
                            return new KqHystrixBadRequestException(status, message);
                        }

                        // Second shape: the message comes from the body, but the HTTP status is
                        // kept.
                        KqRespEntityAdapterToStandard<?> standardRespEntity = JSON.parseObject(result, KqRespEntityAdapterToStandard.class);
                        if (StrUtil.isNotBlank(standardRespEntity.getMessage()) && StrUtil.isNotBlank(standardRespEntity.getResultcode())) {
                            message = standardRespEntity.getMessage();
                            return new KqHystrixBadRequestException(status, message);
                        }

                        // Third shape is the fallback for any non-blank body; its message is
                        // always prefixed with "kqgis-server error: ".
                        KqGisServiceRespEntity<?> gisServiceRespEntity = JSON.parseObject(result, KqGisServiceRespEntity.class);
                        message = "kqgis-server error: " + gisServiceRespEntity.getMessage();
                        return new KqHystrixBadRequestException(status, message);
                    }
                } catch (Exception ignored) {
                    // Any read or parse failure, including a null parse result, turns the status
                    // into 417 while the message stays as the reason phrase.
                    status = HttpStatus.EXPECTATION_FAILED.value();
                    log.error(HttpStatus.EXPECTATION_FAILED.getReasonPhrase(), ignored);
                }

                // Reached with a blank body, or after a caught failure.
                return new KqHystrixBadRequestException(status, message);
            }

            return FeignException.errorStatus(methodKey, response);
        }
    }
}
