/*
 * Serializable parameters for a distributed tile-cache job: the service name, tile type, level
 * range and tile format.
 */
package cn.com.tallera.common.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 分布式缓存切图参数
 */
@Data
public class KqDistributecacheParams implements Serializable {

    private String servicename;
    private Integer tileType;
    private Integer minLevel;
    private Integer maxLevel;
    private String tileFormat;
}
