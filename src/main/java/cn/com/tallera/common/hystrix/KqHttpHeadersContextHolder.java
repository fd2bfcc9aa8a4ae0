/*
 * Holds headers per thread in a static ThreadLocal; get returns null on a thread where set was
 * never called, and remove must run after each request so pooled threads do not carry headers
 * over.
 */
package cn.com.tallera.common.hystrix;

import org.springframework.http.HttpHeaders;

/**
 * 当前线程需要向下游传递的请求头，由服务的请求过滤器填入与清除
 */
public class KqHttpHeadersContextHolder {

    private static final ThreadLocal<HttpHeaders> HOLDER = new ThreadLocal<>();

    public static HttpHeaders get() {
        return HOLDER.get();
    }

    public static void set(HttpHeaders headers) {
        HOLDER.set(headers);
    }

    public static void remove() {
        HOLDER.remove();
    }
}
