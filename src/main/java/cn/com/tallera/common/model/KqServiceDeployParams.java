/*
 * Serializable parameters for publishing a service or aggregate service: the names, type and
 * descriptive fields.
 */
package cn.com.tallera.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 发布服务/聚合服务参数(作为表单参数逐字段发送)
 */
@Data
public class KqServiceDeployParams implements Serializable {

    private String servicename;
    private String foldername;
    private String servicetype;
    private String aliasname;
    private String description;
    private String owner;
}
