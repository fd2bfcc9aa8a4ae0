/*
 * Serializable aggregate service, or service group, with its tags and a list of nested SubService
 * entries.
 */
package cn.com.tallera.common.model.kqgis;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 聚合服务(服务组)
 */
@Data
public class AggrServiceInfo implements Serializable {

    /**
     * Underscore field names such as group_guid are kept as they stand, so Lombok accessors and
     * serialized keys use those names.
     */
    private String group_guid;
    private String name;
    private String aliasname;
    private String description;
    private List<String> serviceTags;
    private List<SubService> services;

    /**
     * 聚合服务中的子服务
     */
    @Data
    public static class SubService implements Serializable {
        private String service_guid;
        private String service_url;
        private String aliasname;
        private String description;
        /**
         * metersperdegree is held as a String, not a number.
         */
        private String metersperdegree;
        /** started / paused */
        private String state;
    }
}
