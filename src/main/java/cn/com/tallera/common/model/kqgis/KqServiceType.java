package cn.com.tallera.common.model.kqgis;

import lombok.Data;

/**
 * GIS 服务器支持的服务类型
 */
@Data
public class KqServiceType {

    /** 类型线上值, 如 MapService */
    private String name;
    private String aliasname;
}
