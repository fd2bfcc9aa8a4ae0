/*
 * Token check reply; valid and permitted are boxed, so a field missing from the reply stays null
 * rather than false.
 */
package cn.com.tallera.common.model;

import lombok.Data;

/**
 * gis-manager 的 token 校验结果（/user/tokeninfo、/permission/view-service-detail/check）
 */
@Data
public class KqTokenCheckResult {
    /** token 是否有效 */
    private Boolean valid;
    /** 是否有权限（查看服务时） */
    private Boolean permitted;
    private String userId;
    private String loginName;
    private String userName;
    private String serviceName;
}
