/*
 * Platform response envelope; every makeResp overload ends in the int form, which sets code and
 * status to the same number.
 */
package cn.com.tallera.common.model;

import lombok.Data;

/**
 * 平台标准响应
 */
@Data
public class KqRespEntity<T> {

    /**
     * Built once when the class loads, with the SUCCESS default message and null data.
     */
    public static final KqRespEntity<?> SUCCESS = makeResp(KqRespCode.SUCCESS, null);

    /** 业务码 */
    private Integer code;

    /** HTTP 状态 */
    private Integer status;

    private String msg;

    private T data;

    public static <T> KqRespEntity<T> makeResp(int code, String msg, T data) {
        KqRespEntity<T> resp = new KqRespEntity<>();
        resp.setCode(code);
        // Status mirrors the code, so BAD_REQUEST gives code 400 and status 400.
        resp.setStatus(code);
        resp.setMsg(msg);
        resp.setData(data);
        return resp;
    }

    public static <T> KqRespEntity<T> makeResp(KqRespCode respCode, String msg, T data) {
        return makeResp(respCode.getCode(), msg, data);
    }

    public static <T> KqRespEntity<T> makeResp(KqRespCode respCode, T data) {
        return makeResp(respCode, respCode.getMsg(), data);
    }

    /**
     * success(x) gives code 200 and the default success message, with x as the data.
     */
    public static <T> KqRespEntity<T> success(T data) {
        return makeResp(KqRespCode.SUCCESS, data);
    }
}
