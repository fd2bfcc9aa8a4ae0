/*
 * Supplies the replacement AggrServiceFeign that runs when a remote aggregation-service call
 * fails, so each method answers with an error response instead of throwing. create turns the
 * failure cause into a KqException. Every method of the returned client then builds a
 * KqGisServiceRespCode.ERROR response that carries that exception's message. The bean exists only
 * when the Feign and Hystrix classes are on the classpath and spring.cloud.consul.enabled is
 * "true", the same conditions as on AggrServiceFeign.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.net.URI;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 聚合服务
 */
@Component
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class AggrServiceFallbackFactory implements FallbackFactory<AggrServiceFeign> {

    // Receives the cause of a failed call. The returned client captures this cause, so the
    // messages it reports describe only this failure.
    @Override
    public AggrServiceFeign create(Throwable throwable) {

        // A KqException thrown by the call is reused as it is.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            // Any other throwable is wrapped with the BAD_REQUEST code and its own message, which
            // may be null.
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        // Every argument, including specialUri, is ignored; only the captured message reaches the
        // caller.
        return new AggrServiceFeign() {

            @Override
            public KqGisServiceRespEntity<String> add(KqServiceDeployParams params, List<String> serviceTags, URI specialUri) {
                // Methods whose data type is String use the two-argument makeResp, which sets only
                // the code and the message.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<String> delete(String group_guid, String serviceName, boolean forcedelete, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<List<AggrServiceInfo>> get(URI specialUri) {
                // A failed list fetch yields null data, not an empty list, so callers must check
                // the code before iterating.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<AggrServiceInfo> getByName(String servicegroup, URI specialUri) {
                // Methods that return AggrServiceInfo use the three-argument form with null data,
                // so the data must not be read without checking the code first.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<String> stopSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<String> startSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<AggrServiceInfo> addSubService(String servicegroup, String service_url, String aliasname, String description, String serviceToken, KqServiceDeployParams params, URI specialUri) {
                // The sub-service URL, alias, description and token are all dropped; the caller
                // gets no AggrServiceInfo back.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<String> deleteSubService(String servicegroup, String service_guid, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }
        };
    }
}
