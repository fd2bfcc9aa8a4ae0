/*
 * Declares a gis-manager client under the /service path for internal service information: the
 * detail records for a named service and the owner of its node. A nested fallback factory turns
 * any failure into a response carrying the failure's code and message. Its data is an empty list
 * or an empty string rather than null. The same Feign, Hystrix and Consul conditions as the other
 * gis-manager clients gate its creation.
 */
package cn.com.tallera.basic.gismanager;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.inner.ServiceInfoInner;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(path = "/service", name = "gis-manager", contextId = "ServiceInfoInnerFeignService", fallbackFactory = ServiceInfoFeignService.ServiceInfoInnerFeignServiceFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface ServiceInfoFeignService {
    
    @GetMapping(value = "/serviceInfoInner")
    KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceInfoInner>>> serviceInfoInner(
            @RequestParam String serviceName);

    @GetMapping(value = "/nodeOwner")
    KqRespEntityAdapterToStandard<KqRespEntity<String>> getServiceOwner(@RequestParam String serviceName);

    @Component
    @ConditionalOnClass({ Feign.class, Hystrix.class })
    public static class ServiceInfoInnerFeignServiceFallbackFactory implements FallbackFactory<ServiceInfoFeignService> {

        @Override
        public ServiceInfoFeignService create(Throwable throwable) {
            // Same normalisation as the cluster fallback: a KqException keeps its code and
            // message, and anything else becomes BAD_REQUEST with the cause's message.
            KqException e;
            if (throwable instanceof KqException) {
                e = (KqException) throwable;
            } else {
                e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
            }
            return new ServiceInfoFeignService() {

                @Override
                public KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceInfoInner>>> serviceInfoInner(
                        String serviceName) {
                    // Supplies a new empty list as data, so code that iterates the result after a
                    // failure sees zero entries instead of null.
                    return KqRespEntityAdapterToStandard
                            .adapterTo(KqRespEntity.makeResp(e.getCode(), e.getMessage(), new ArrayList<>()));
                }

                @Override
                public KqRespEntityAdapterToStandard<KqRespEntity<String>> getServiceOwner(String serviceName) {
                    // The owner comes back as an empty string on failure. Only the response code,
                    // not the data, shows that the lookup failed.
                    return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.makeResp(e.getCode(), e.getMessage(), ""));
                }
            };
        }
    }
}
