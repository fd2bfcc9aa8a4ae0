/*
 * Shared helpers for gis-manager clients: a default base URI, and two unwrappers that either
 * return a response's payload or throw KqException with BAD_REQUEST.
 */
package cn.com.tallera.basic.gismanager.feignclient;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import java.net.URI;

public abstract class BaseFeignClient {

    /**
     * Built once, at class load, from the gis-manager service name plus the server context path.
     */
    static final URI URI = URLUtil.toURI("http://gis-manager" + GlobalConstants.GIS_SERVER_CONTEXT_PATH);

    /**
     * Returns the first supplied URI, or URI when none is given; any URIs after the first are
     * ignored.
     */
    static URI getUri(URI... specialUri) {
        return ArrayUtil.isEmpty(specialUri) ? URI : specialUri[0];
    }

    /**
     * 兼容 kqgis-server 手工包装的结果
     * @param resp KqGisServiceRespEntity 中的结果被 GIS Server 包装成 Json
     * @return 返回业务数据
     * @param <T> 业务返回数据类型
     */
    static <T> T getData(KqGisServiceRespEntity<T> resp) {
        if ("success".equals(resp.getResultCode())) {
            return resp.getResult();
        }
        // The server's message is preferred; when it is blank, the result itself goes into the
        // error text.
        if (StrUtil.isNotBlank(resp.getMessage())) {
            throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：" + resp.getMessage());
        }
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：" + resp.getResult());
    }

    /**
     * gis-manager 标准结果
     * @param resp KqRespEntity
     * @return 返回业务数据，业务码非成功时抛出异常
     * @param <T> 业务返回数据类型
     */
    static <T> T getData(KqRespEntity<T> resp) {
        // A missing code counts as failure, as does any code other than SUCCESS.
        if (resp.getCode() != null && resp.getCode() == KqRespCode.SUCCESS.getCode()) {
            return resp.getData();
        }
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "gis-manager报错：" + resp.getMsg());
    }
}
