/*
 * Serializable metadata of a published service, built with chained setters; both Jackson and
 * fastjson map the primitive commonService flag to isCommonService, and it is false when absent.
 */
package cn.com.tallera.common.model.kqgis;

import cn.com.tallera.common.enums.ServiceType;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 已发布服务的元数据
 */
@Data
@Accessors(chain = true)
public class ServiceMetadata implements Serializable {

    private String name;
    private String aliasname;
    private ServiceType serviceType;
    private String foldername;
    private String state;
    /** 线上名 isCommonService */
    @JsonProperty("isCommonService")
    @JSONField(name = "isCommonService")
    private boolean commonService;
}
