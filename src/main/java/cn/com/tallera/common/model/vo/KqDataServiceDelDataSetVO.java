/*
 * Request body naming a datasource and the datasets to delete from it.
 */
package cn.com.tallera.common.model.vo;

import java.util.List;

import lombok.Data;

/**
 * 删除数据服务数据源中的数据集
 */
@Data
public class KqDataServiceDelDataSetVO {
    private String datasourceName;
    private List<String> datasetNames;
}
