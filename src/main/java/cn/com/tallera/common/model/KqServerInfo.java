/*
 * Holds a GIS server's registered address: IP, port, context path and URL.
 */
package cn.com.tallera.common.model;

import lombok.Data;

/**
 * GIS 服务器注册地址（/rest/regaddr）
 */
@Data
public class KqServerInfo {
    private String ip;
    private Integer port;
    private String contextPath;
    private String url;
}
