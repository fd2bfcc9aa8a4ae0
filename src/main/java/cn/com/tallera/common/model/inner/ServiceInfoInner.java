/*
 * One service record kept by the manager: the name, type, owner, cid, node URL and tags.
 */
package cn.com.tallera.common.model.inner;

import java.util.List;

import lombok.Data;

/**
 * gis-manager /service/serviceInfoInner 的一项：gis-manager 库里记录的服务
 */
@Data
public class ServiceInfoInner {
    private String serviceName;
    private String serviceType;
    private String owner;
    private String cid;
    private String nodeUrl;
    private List<String> serviceTags;
}
