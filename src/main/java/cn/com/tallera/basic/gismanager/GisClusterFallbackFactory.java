/*
 * Builds the Hystrix fallback used when a call through GisClusterFeignService fails. The create
 * method receives the failure cause and returns an anonymous implementation whose methods answer
 * locally instead of calling the remote service. The cause is turned once into a KqException, and
 * the first five methods build a response from its code and message with no data. The four
 * adapter-wrapped methods instead use the BAD_REQUEST code with the raw cause message, and the
 * existence check reports success.
 */
package cn.com.tallera.basic.gismanager;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;

import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * Registers the factory only when both Feign and Hystrix are on the classpath, which matches the
 * condition on the client interface that names it.
 */
@ConditionalOnClass({ Feign.class, Hystrix.class })
@Component
class GisClusterFallbackFactory implements FallbackFactory<GisClusterFeignService> {
    @Override
    public GisClusterFeignService create(Throwable throwable) {
        // A KqException thrown by the call keeps its own code and message. Any other Throwable
        // becomes BAD_REQUEST carrying the original message, so a timeout, for example, surfaces
        // as code BAD_REQUEST with the timeout text.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        }
        else {
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        // Every method of the returned object captures e or throwable from this create call, so
        // one fallback instance always reports the same failure.
        return new GisClusterFeignService() {
            @Override
            public KqRespEntity<List<String>> getServerList() {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
            }

            @Override
            public KqRespEntity<List<Map<String, Object>>> servicesCheckHealth(String serviceName) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
            }

            @Override
            public KqRespEntity<List<KqServiceType>> getAllServiceType(Boolean userLang) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
            }

            @Override
            public KqRespEntity<BaseServiceInfo> queryServiceProps(String serviceName) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
            }

            @Override
            public KqRespEntity<List<KqServiceRegInfo>> getServiceRegInfo(String serviceName, String serviceAlias,
                    String instanceId, String[] tags, String nodeType) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), null);
            }

            @Override
            public KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> getUserInfoByToken(String authToken) {
                // Uses BAD_REQUEST and the throwable's message even when the cause was a
                // KqException with another code. It supplies an empty KqTokenCheckResult as data
                // rather than null.
                return KqRespEntityAdapterToStandard
                        .adapterTo(KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, throwable.getMessage(),
                                new KqTokenCheckResult()));
            }

            @Override
            public KqRespEntityAdapterToStandard<KqRespEntity<JSONObject>> getAnonymousPermission(String serviceName) {
                return KqRespEntityAdapterToStandard.adapterTo(
                        KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, throwable.getMessage(), null));
            }

            @Override
            public KqRespEntityAdapterToStandard<KqRespEntity<Map<String, String>>> getServiceUrl(
                    String serviceType) {
                return KqRespEntityAdapterToStandard.adapterTo(
                        KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, throwable.getMessage(), null));
            }

            @Override
            public KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> check(String authToken,
                    String serviceName) {
                return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.makeResp(KqRespCode.BAD_REQUEST,
                        throwable.getMessage(), null));
            }

            @Override
            public KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> isGisServiceExistInSelfDb(String serviceName) {
                // Answers success with true on failure, so a caller reads the service as present
                // in the local database whenever the remote call fails.
                return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(true));
            }

        };
    }
}
