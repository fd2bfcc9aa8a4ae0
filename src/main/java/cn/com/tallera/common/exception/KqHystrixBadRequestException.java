/*
 * Hystrix bad-request exception that carries the remote HTTP status and message; Hystrix rethrows
 * this type without calling a fallback or counting it toward the circuit breaker.
 */
package cn.com.tallera.common.exception;

import com.netflix.hystrix.exception.HystrixBadRequestException;

/**
 * 远程服务返回的错误：携带 HTTP 状态与远程消息，直接抛给调用方，不走降级，也不计入熔断
 */
public class KqHystrixBadRequestException extends HystrixBadRequestException {

    private final int status;

    public KqHystrixBadRequestException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
