/*
 * GeoJSON feature collection holding the type, the features as raw maps, and a count.
 */
package cn.com.tallera.common.model.kqgis.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 要素集合（GeoJSON FeatureCollection）
 */
@Data
public class FeatureCollection {
    private String type;
    private List<Map<String, Object>> features;
    private Integer count;
}
