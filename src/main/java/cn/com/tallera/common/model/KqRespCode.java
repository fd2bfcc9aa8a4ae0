/*
 * Platform response codes, each pairing an HTTP-style number with a default message that
 * exceptions and responses fall back to.
 */
package cn.com.tallera.common.model;

/**
 * 平台响应码
 */
public enum KqRespCode {

    SUCCESS(200, "成功"),
    BAD_REQUEST(400, "请求失败"),
    SERVICE_UNAVAILABLE(503, "服务不可用");

    private final int code;
    private final String msg;

    KqRespCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
