/*
 * Propagates headers held in thread-bound context onto each Feign request. Headers from
 * KqHttpHeadersContextHolder are copied first. When thread-local request data exists, its cip
 * value is added, and its own stored headers are used only if the holder had none.
 */
package cn.com.tallera.basic.config;

import cn.com.tallera.common.hystrix.KqHttpHeadersContextHolder;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Optional;

import org.springframework.http.HttpHeaders;

public class FeignRequestHeaderInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {

        // 传递上下文中保存的请求头
        HttpHeaders headers = KqHttpHeadersContextHolder.get();
        if (headers != null && !headers.isEmpty()) {
            // Every value of a multi-valued header is added, not just the first.
            headers.forEach((key, values) -> values.forEach(value ->
                    requestTemplate.header(key, value)));

        }

        KqThreadData kqThreadData = RequestDataThreadLocalUtil.get();

        Optional.ofNullable(kqThreadData).ifPresent(s -> {

            // 传递来源IP
            requestTemplate.header("cip", s.getCip());

            // 上下文中没有请求头时，使用线程数据中的请求头
            if (headers == null || headers.isEmpty()) {
                Optional.ofNullable(s.getHttpHeaders()).ifPresent(t -> t.forEach((key, values) -> values.forEach(value ->
                        requestTemplate.header(key, value))));
            }
        });
    }
}
