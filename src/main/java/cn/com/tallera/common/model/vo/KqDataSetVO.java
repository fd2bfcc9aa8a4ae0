/*
 * Parameters for a new dataset; every field is a String, so the caller must serialize the field
 * definitions itself.
 */
package cn.com.tallera.common.model.vo;

import lombok.Data;

/**
 * 新建数据集参数（fields 为字段定义的 JSON 数组串）
 */
@Data
public class KqDataSetVO {
    private String connInfo;
    private String datasetName;
    private String parentDatasetName;
    private String datasetType;
    private String geometryType;
    private String fields;
    private String metainfo;
}
