/*
 * Turns a failed gis-manager Feign call into a client implementation whose every method returns an
 * error response instead of throwing. The cause is converted once into a KqException, and all
 * seven methods return its code and message, with FALSE or an empty string as data.
 * CallbackGISServiceFeignClient passes these responses through getData, so the failure still
 * reaches callers there as an exception. The factory has the same class and Consul conditions as
 * the Feign interface.
 */
package cn.com.tallera.basic.gismanager.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * CallbackGIS Service FallbackFactory
 *
 */
@Component
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class CallbackGISServiceFallbackFactory implements FallbackFactory<CallbackGISServiceFeign> {

    @Override
    public CallbackGISServiceFeign create(Throwable throwable) {
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            // Any other cause becomes BAD_REQUEST with the cause's message. For example, a
            // connection failure yields a BAD_REQUEST response, and getData then throws with that
            // message.
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }
        // The returned client captures e, so each of its methods reports that one failure
        // whichever call triggered it.
        return new CallbackGISServiceFeign() {

            @Override
            public KqRespEntity<Boolean> save(String serviceName, String owner, Integer cid, String nodeUrl) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<Boolean> updateProps(String serviceName, String nodeUrl) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<Boolean> remove(String serviceName, String nodeUrl) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<Boolean> addFolder(String folderName, String aliasName, String description, String nodeUrl) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<Boolean> updateFolder(String folderName, String aliasName, String description) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<Boolean> removeFolder(String folderName, String nodeUrl) {
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), Boolean.FALSE);
            }

            @Override
            public KqRespEntity<String> savePermission(String serviceName, String serviceType, String loginName, String uaToken, String[] serviceTags, boolean isRegisterNode) {
                // The permission call returns String data, so its failed result carries an empty
                // string rather than FALSE.
                return KqRespEntity.makeResp(e.getCode(), e.getMessage(), "");
            }
        };
    }
}
