/*
 * Generic user-service reply holding a status, title and data, plus a shared FAIL value and a
 * success test.
 */
package cn.com.tallera.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * uims 用户/认证服务的返回值：{"status":200,"title":..,"data":..}
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpmsRV<T> {
    /** 调用失败（熔断）时的返回值 */
    public static final UpmsRV<Boolean> FAIL = new UpmsRV<>(KqRespCode.BAD_REQUEST.getCode(), "error", Boolean.FALSE);

    private Integer status;
    private String title;
    private T data;

    /** null、FAIL 或 status 不是 200 时为 true */
    public static boolean isNotSuccess(UpmsRV<?> rv) {
        // Checks run in order: null, the FAIL instance by identity, a null status, then comparison
        // with 200. The null-status check avoids an unboxing NullPointerException, and a status of
        // 404 gives true.
        return rv == null || rv == FAIL || rv.getStatus() == null || rv.getStatus() != KqRespCode.SUCCESS.getCode();
    }
}
