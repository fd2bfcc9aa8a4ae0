package cn.com.tallera.basic.config;

import cn.com.tallera.common.exception.KqHystrixBadRequestException;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import feign.Feign;
import feign.FeignException;
import feign.Logger;
import feign.Request;
import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.Reader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpStatus;

/**
 * {@code FeignConfig }
 *
 */
@Configuration
@ConditionalOnClass(Feign.class)
@AutoConfigureBefore(FeignAutoConfiguration.class)
public class FeignConfig {

    @Value("${ribbon.ConnectTimeout:1000}")
    int connectTimeout;

    @Value("${ribbon.ReadTimeout:15000}")
    int readTimeout;

    @Bean
    public Request.Options options() {
        return new Request.Options(this.connectTimeout, TimeUnit.MILLISECONDS, this.readTimeout, TimeUnit.MILLISECONDS, true);
    }

    @Bean
    public Logger.Level loggerLevel() {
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

    @Bean
    public FeignRequestHeaderInterceptor feignRequestHeaderInterceptor() {
        return new FeignRequestHeaderInterceptor();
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

            int status = response.status();

            log.error("### current error made by: [ {} ], status is [ {} ], reason is [ {} ]",
                    methodKey, status, response.reason());

            if (status >= HttpStatus.BAD_REQUEST.value() && status <= HttpStatus.INTERNAL_SERVER_ERROR.value()) {

                String message = response.reason();

                if (response.body() == null) {
                    return new KqHystrixBadRequestException(status, message);
                }

                try (Reader reader = response.body().asReader(Charset.defaultCharset())) {

                    String result = IoUtil.read(reader);

                    log.error("### current feign response error result is [ {} ]", result);

                    if (StrUtil.isNotBlank(result)) {
                        KqRespEntity<?> respEntity = JSON.parseObject(result, KqRespEntity.class);

                        if (StrUtil.isNotBlank(respEntity.getMsg()) && respEntity.getCode() != null && respEntity.getStatus() != null) {
                            message = respEntity.getMsg();
                            status = respEntity.getStatus();
                            return new KqHystrixBadRequestException(status, message);
                        }

                        KqRespEntityAdapterToStandard<?> standardRespEntity = JSON.parseObject(result, KqRespEntityAdapterToStandard.class);
                        if (StrUtil.isNotBlank(standardRespEntity.getMessage()) && StrUtil.isNotBlank(standardRespEntity.getResultcode())) {
                            message = standardRespEntity.getMessage();
                            status = respEntity.getStatus();
                            return new KqHystrixBadRequestException(status, message);
                        }

                        KqGisServiceRespEntity<?> gisServiceRespEntity = JSON.parseObject(result, KqGisServiceRespEntity.class);
                        message = "kqgis-server error: " + gisServiceRespEntity.getMessage();
                        return new KqHystrixBadRequestException(status, message);
                    }
                } catch (Exception ignored) {
                    status = HttpStatus.EXPECTATION_FAILED.value();
                    log.error(HttpStatus.EXPECTATION_FAILED.getReasonPhrase(), ignored);
                }

                return new KqHystrixBadRequestException(status, message);
            }

            return FeignException.errorStatus(methodKey, response);
        }
    }
}
