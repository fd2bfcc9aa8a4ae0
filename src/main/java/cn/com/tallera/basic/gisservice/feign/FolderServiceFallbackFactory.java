/*
 * Supplies fallback replies for FolderServiceFeign, answering each call with an ERROR response
 * that carries the failure's message instead of contacting the remote service.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.KqFolder;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.net.URI;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Registered as a bean so the fallbackFactory attribute on FolderServiceFeign can resolve it; it
 * shares that client's conditions.
 */
@Component
@ConditionalOnClass(
    {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class FolderServiceFallbackFactory implements FallbackFactory<FolderServiceFeign> {

    @Override
    public FolderServiceFeign create(Throwable throwable) {

        // A KqException cause is reused; any other is wrapped with the BAD_REQUEST code and its
        // message, and only that message is read below.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        return new FolderServiceFeign() {
            @Override
            public KqGisServiceRespEntity<List<KqFolder>> get(URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            // The String-typed replies of add, delete and update use the two-argument makeResp,
            // which takes no data value, while get passes null data explicitly.
            @Override
            public KqGisServiceRespEntity<String> add(String name, String aliasname, String description, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<String> delete(String name, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<String> update(String name, String aliasname, String description, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }
        };
    }
}
