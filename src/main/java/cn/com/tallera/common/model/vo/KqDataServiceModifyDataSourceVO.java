/*
 * Request body that renames a datasource and changes its connection info and description.
 */
package cn.com.tallera.common.model.vo;

import lombok.Data;

/**
 * 修改数据服务的数据源
 */
@Data
public class KqDataServiceModifyDataSourceVO {
    private String datasourceName;
    private String newDatasourceName;
    private String connInfo;
    private String description;
}
