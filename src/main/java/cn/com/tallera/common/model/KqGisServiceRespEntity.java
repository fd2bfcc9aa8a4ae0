/*
 * Generic GIS server reply holding a resultcode, message and result, built through chained
 * setters.
 */
package cn.com.tallera.common.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * kqgis 服务器响应
 */
@Data
@Accessors(chain = true)
public class KqGisServiceRespEntity<T> {

    /**
     * Both Jackson and fastjson map the wire name resultcode onto this camel-case field.
     */
    @JsonProperty("resultcode")
    @JSONField(name = "resultcode")
    private String resultCode;

    private String message;

    private T result;

    /**
     * The chained setters return this, so a single expression builds the reply; the two-argument
     * form leaves result null.
     */
    public static <T> KqGisServiceRespEntity<T> makeResp(KqGisServiceRespCode respCode, String message, T result) {
        return new KqGisServiceRespEntity<T>().setResultCode(respCode.getCode()).setMessage(message).setResult(result);
    }

    public static <T> KqGisServiceRespEntity<T> makeResp(KqGisServiceRespCode respCode, String message) {
        return makeResp(respCode, message, null);
    }
}
