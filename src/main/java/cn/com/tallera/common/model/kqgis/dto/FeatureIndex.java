/*
 * A dataset's index settings: the attribute index names, spatial index type, auto-update flag and
 * rebuild count.
 */
package cn.com.tallera.common.model.kqgis.dto;

import java.util.List;

import lombok.Data;

/**
 * 数据集索引信息
 */
@Data
public class FeatureIndex {
    private List<String> attributeIndexes;
    private String spatialIndexType;
    private Boolean autoUpdateSpatialIndex;
    private Integer rebuildCount;
}
