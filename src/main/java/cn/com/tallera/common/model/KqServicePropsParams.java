/*
 * Serializable parameters for changing a service's alias, description and owner, keyed by the
 * service name.
 */
package cn.com.tallera.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 修改服务属性参数
 */
@Data
public class KqServicePropsParams implements Serializable {

    private String name;
    private String aliasname;
    private String description;
    private String owner;
}
