/*
 * One registered node entry: the service identity, tags and node type, and the node's host, port
 * and URL.
 */
package cn.com.tallera.common.model;

import java.util.List;

import lombok.Data;

/**
 * gis-manager 节点注册信息（/nodes/info 的一项）
 */
@Data
public class KqServiceRegInfo {
    private String serviceName;
    private String serviceAlias;
    private String instanceId;
    private List<String> tags;
    private String nodeType;
    private String host;
    private Integer port;
    private String url;
}
