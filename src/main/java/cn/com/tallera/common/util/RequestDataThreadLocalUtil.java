/*
 * Holds the current request's data in a static ThreadLocal; get is null on a thread where set was
 * not called, and remove must follow each request so pooled threads do not pass data to the next
 * request.
 */
package cn.com.tallera.common.util;

import cn.com.tallera.common.model.KqThreadData;

/**
 * 当前请求的线程数据（用户ID、来源IP、请求头），由服务的请求过滤器填入与清除
 */
public class RequestDataThreadLocalUtil {

    private static final ThreadLocal<KqThreadData> HOLDER = new ThreadLocal<>();

    public static KqThreadData get() {
        return HOLDER.get();
    }

    public static void set(KqThreadData data) {
        HOLDER.set(data);
    }

    public static void remove() {
        HOLDER.remove();
    }
}
