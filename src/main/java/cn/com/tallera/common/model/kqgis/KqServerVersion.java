/*
 * Holds a GIS server's version string and build time.
 */
package cn.com.tallera.common.model.kqgis;

import lombok.Data;

/**
 * GIS 服务器版本
 */
@Data
public class KqServerVersion {
    private String version;
    private String buildTime;
}
