/*
 * Builds the fallback used when a call through OtherServiceFeign fails. The failure is reduced to
 * one exception, and every method copies its message into an error response. The two methods typed
 * as String return that error entity serialized to JSON text. The others return the entity itself
 * with a default result of null or false, or with no result at all.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;

import com.alibaba.fastjson.JSON;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.net.URI;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered only when Feign and Hystrix are on the classpath and Consul discovery is switched on,
 * matching the client interface.
 */
@Component
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class OtherServiceFallbackFactory implements FallbackFactory<OtherServiceFeign> {

    @Override
    public OtherServiceFeign create(Throwable throwable) {
        KqException e;
        // A KqException keeps its own message; any other throwable is wrapped with the bad-request
        // code and the throwable's message, which may be null.
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        // The anonymous client captures e, so each method of one fallback reports the same cause.
        return new OtherServiceFeign() {

            @Override
            public String importScaleConfig(MultipartFile file) {
                return JSON.toJSONString(KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage()));
            }

            @Override
            public String exportScaleConfig(KqScaleModel kqScaleModel) {
                return JSON.toJSONString(KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage()));
            }

            @Override
            public KqGisServiceRespEntity<KqServerInfo> getRegAddress(URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Boolean> exist(String gatewayAddr, URI specialUri) {
                // exist puts false alongside the error code, so a caller that reads only the
                // result gets false.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), false);
            }

            @Override
            public KqGisServiceRespEntity<String> getGatewayHostInServer(URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<KqServerVersion> getVersion(URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

        };
    }

}
