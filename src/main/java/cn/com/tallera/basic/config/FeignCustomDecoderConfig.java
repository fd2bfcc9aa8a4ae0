/*
 * Supplies a Feign decoder chain of OptionalDecoder, then ResponseEntityDecoder, then a custom
 * decoder, then SpringDecoder. The custom decoder ensures that every response reaching
 * SpringDecoder carries a Content-Type, defaulting to application/json. The class itself carries
 * no @Configuration annotation, so the bean takes effect only where this class is applied as
 * configuration.
 */
package cn.com.tallera.basic.config;

import feign.FeignException;
import feign.Response;
import feign.codec.Decoder;
import feign.optionals.OptionalDecoder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;

public class FeignCustomDecoderConfig {

    @Bean
    public Decoder feignDecoder(ObjectFactory<HttpMessageConverters> messageConverter) {
        return new OptionalDecoder(
                new ResponseEntityDecoder(new MyResponseDecoder(new SpringDecoder(messageConverter))));
    }

    public static class MyResponseDecoder implements Decoder {
        private final SpringDecoder decoder;

        public MyResponseDecoder(SpringDecoder decoder) {
            this.decoder = decoder;

        }

        @Override
        public Object decode(Response response, Type type) throws IOException, FeignException {

            // A case-insensitive map makes putIfAbsent see an existing content-type header in any
            // letter case.
            Map<String, Collection<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(response.headers());
            // A reply without a content type is treated as JSON, so Spring's message converters
            // can pick a JSON converter.
            headers.putIfAbsent("Content-Type", new LinkedList<>(Collections.singleton(MediaType.APPLICATION_JSON_VALUE)));

            // A new response is built with the same body, reason, request and status; only the
            // headers may gain the default.
            Response newResponse = Response.builder()
                    .body(response.body())
                    .headers(headers)
                    .reason(response.reason())
                    .request(response.request())
                    .status(response.status())
                    .build();

            return decoder.decode(newResponse, type);
        }
    }
}
