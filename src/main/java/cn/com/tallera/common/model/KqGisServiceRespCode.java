/*
 * The two result codes of a GIS server reply; their getCode strings fill the resultcode field of
 * the response types.
 */
package cn.com.tallera.common.model;

/**
 * kqgis 服务器响应码（resultcode）
 */
public enum KqGisServiceRespCode {

    SUCCESS("success"),
    ERROR("error");

    private final String code;

    KqGisServiceRespCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
