/*
 * Serializable GIS service description with a free-form property map. parse turns a fastjson
 * object into the matching class, chosen first by the isCommonService flag and then by the
 * serviceType wire value.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import lombok.Data;

/**
 * GIS 服务信息
 */
@Data
public class BaseServiceInfo implements KqBaseService {

    private String name;
    private String aliasname;
    private String description;
    private ServiceType serviceType;
    private String foldername;
    /** started / stopped */
    private String state;
    private String owner;
    private String url;
    /** 缩略图文件名, 无缩略图时为 null */
    private String thumbnail;
    private Long createTime;
    /** 其他服务属性 */
    private Map<String, Object> properties;

    /**
     * 按 "serviceType"(或 "isCommonService": true)解析为对应子类; json 为空或类型未知时返回 null
     */
    public static BaseServiceInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // 带 isCommonService 标记的是公共服务
        ServiceType type = Boolean.TRUE.equals(json.getBoolean("isCommonService")) ? ServiceType.COMMON_SERVICE
                : ServiceType.of(json.getString("serviceType"));
        // A missing or unknown serviceType makes the whole entry null instead of partly parsed.
        if (type == null) {
            return null;
        }
        // {"isCommonService":true} becomes a CommonServiceInfo whatever its serviceType says,
        // while {"serviceType":"mapservice"} becomes a plain BaseServiceInfo.
        if (type == ServiceType.COMMON_SERVICE) {
            return json.toJavaObject(CommonServiceInfo.class);
        }
        return json.toJavaObject(BaseServiceInfo.class);
    }
}
