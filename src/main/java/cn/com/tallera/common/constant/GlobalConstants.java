package cn.com.tallera.common.constant;

import cn.hutool.core.util.StrUtil;

/**
 * 全局常量
 */
public class GlobalConstants {

    /**
     * GIS 服务器上下文路径，与 gis-service Feign 客户端的 path="${KQGIS_CTX_PATH:/kqgis}" 一致
     */
    public static final String GIS_SERVER_CONTEXT_PATH = StrUtil.blankToDefault(System.getenv("KQGIS_CTX_PATH"), "/kqgis");

    /**
     * 本机地址（不带协议与端口）
     */
    public static final String LOCAL_HOST = "127.0.0.1";

    /**
     * 认证令牌请求头名称
     */
    public static final String PARAM_TOKEN = "ua_token";
}
