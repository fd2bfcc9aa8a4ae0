/*
 * Runtime exception that carries a numeric response code. It is built either from a raw code and
 * message, or from a KqRespCode with optional message arguments. fillInStackTrace(boolean) lets
 * callers drop the trace for expected errors.
 */
package cn.com.tallera.common.exception;

import cn.com.tallera.common.model.KqRespCode;
import cn.hutool.core.util.ArrayUtil;

/**
 * 业务异常，携带响应码
 */
public class KqException extends RuntimeException {

    private final int code;

    public KqException(int code, String message) {
        super(message);
        this.code = code;
    }

    public KqException(KqRespCode respCode, String... args) {
        this(respCode.getCode(), toMessage(respCode, args));
    }

    public KqException(Throwable cause, KqRespCode respCode, String... args) {
        super(toMessage(respCode, args), cause);
        this.code = respCode.getCode();
    }

    /**
     * With no arguments the message is the code's own text; arguments "a" and "b" give "a,b", and
     * the code's text is then not used.
     */
    private static String toMessage(KqRespCode respCode, String... args) {
        return ArrayUtil.isEmpty(args) ? respCode.getMsg() : ArrayUtil.join(args, ",");
    }

    public int getCode() {
        return code;
    }

    /**
     * 是否记录调用栈
     *
     * @param fillStackTrace false 时清空调用栈，用于可预期的业务错误
     * @return this
     */
    public KqException fillInStackTrace(boolean fillStackTrace) {
        // fillInStackTrace() records the trace again at the point of this call, not at
        // construction.
        if (fillStackTrace) {
            fillInStackTrace();
        } else {
            // An empty array replaces the trace captured by the constructor; returning this lets
            // the call sit inside a throw expression.
            setStackTrace(new StackTraceElement[0]);
        }
        return this;
    }
}
