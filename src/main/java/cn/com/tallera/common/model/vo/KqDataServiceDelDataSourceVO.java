/*
 * Request body naming the datasource to delete.
 */
package cn.com.tallera.common.model.vo;

import lombok.Data;

/**
 * 删除数据服务的数据源
 */
@Data
public class KqDataServiceDelDataSourceVO {
    private String datasourceName;
}
