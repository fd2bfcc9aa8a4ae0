/*
 * Covers scale-configuration import/export, registration address, gateway existence and host, and
 * server version through an injected Feign interface, and the bean is created only when
 * spring.cloud.consul.enabled is "true". The two scale methods receive the reply as a raw JSON
 * string and parse it into KqGisServiceRespEntity themselves. They check the result code and throw
 * KqException with BAD_REQUEST when it is not "success". The remaining methods run the URIs
 * through getUri and the response through getData.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IOtherService;
import cn.com.tallera.basic.gisservice.feign.OtherServiceFeign;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqScaleFileModel;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class OtherServiceFeignClient extends BaseFeignClient implements IOtherService {
    @Autowired
    OtherServiceFeign otherServiceFeign;

    @Override
    public List<KqScaleFileModel> importScaleConfig(MultipartFile file) {
        // The scale methods take no URIs and bypass getData; their reply is parsed here with
        // fastjson.
        String result = otherServiceFeign.importScaleConfig(file);
        KqGisServiceRespEntity<?> resp = JSON.parseObject(result, KqGisServiceRespEntity.class);
        // Only an exact "success" result code counts as success; any other code, including null,
        // falls through to the throw.
        if("success".equals(resp.getResultCode())){
            // The message is itself JSON: its scale field is read as text and parsed as an array
            // of KqScaleFileModel.
            String scaleStr = JSON.parseObject(resp.getMessage()).getString("scale");
            return JSON.parseArray(scaleStr, KqScaleFileModel.class);
        }
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：" + resp.getMessage());
    }

    @Override
    public String exportScaleConfig(KqScaleModel kqScaleModel) {
        String result = otherServiceFeign.exportScaleConfig(kqScaleModel);
        KqGisServiceRespEntity<?> resp = JSON.parseObject(result, KqGisServiceRespEntity.class);
        // On success the message string is returned as-is, without further parsing.
        if("success".equals(resp.getResultCode())){
            return resp.getMessage();
        }
        // The server's message is kept after a fixed prefix so the remote error text reaches the
        // caller.
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：" + resp.getMessage());
    }

    /**
     * From here on, the methods follow the shared pattern of getUri for the target and getData for
     * the response payload.
     */
    @Override
    public KqServerInfo getRegAddress(URI... specialUri) {
        return getData(otherServiceFeign.getRegAddress(getUri(specialUri)));
    }

    @Override
    public Boolean exist(String gatewayAddr, URI... specialUri) {
        return getData(otherServiceFeign.exist(gatewayAddr, getUri(specialUri)));
    }

    @Override
    public String getGatewayHostInServer(URI... specialUri) {
        return getData(otherServiceFeign.getGatewayHostInServer(getUri(specialUri)));
    }

    @Override
    public KqServerVersion getVersion(URI... specialUri) {
        return getData(otherServiceFeign.getVersion(getUri(specialUri)));
    }
}
