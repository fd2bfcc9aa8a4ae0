/*
 * Wraps a platform response in the GIS server's resultcode, message and result shape, and nests
 * the whole original response as result.
 */
package cn.com.tallera.common.model;

import lombok.Data;

/**
 * 将平台标准响应包装为 kqgis 标准格式（resultcode/message/result）
 */
@Data
public class KqRespEntityAdapterToStandard<T> {

    private String resultcode;

    private String message;

    private T result;

    public static <X> KqRespEntityAdapterToStandard<KqRespEntity<X>> adapterTo(KqRespEntity<X> respEntity) {
        KqRespEntityAdapterToStandard<KqRespEntity<X>> standard = new KqRespEntityAdapterToStandard<>();
        // Integer.equals copes with a null code: 200 gives "success", while 400, null or any other
        // value gives "error".
        boolean success = Integer.valueOf(KqRespCode.SUCCESS.getCode()).equals(respEntity.getCode());
        standard.setResultcode((success ? KqGisServiceRespCode.SUCCESS : KqGisServiceRespCode.ERROR).getCode());
        standard.setMessage(respEntity.getMsg());
        standard.setResult(respEntity);
        return standard;
    }
}
