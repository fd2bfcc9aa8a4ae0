/*
 * Declares the HTTP client for the gis-manager service. Each method maps to a GET endpoint, and
 * Feign builds the request from the method's parameters and decodes the reply into the declared
 * KqRespEntity type. The client exists only when Feign and Hystrix are present and Consul is
 * enabled, and GisClusterFallbackFactory answers any failed call. Some methods return the
 * KqRespEntityAdapterToStandard wrapper and others the plain KqRespEntity.
 */
package cn.com.tallera.basic.gismanager;

import cn.com.tallera.common.anno.KqOpenApi;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;

import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The property condition requires spring.cloud.consul.enabled to equal "true". If the property is
 * absent or has any other value, no client bean is created.
 */
@ConditionalOnClass({ Feign.class, Hystrix.class })
@FeignClient(name = "gis-manager", fallbackFactory = GisClusterFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface GisClusterFeignService {
    @GetMapping(value = "/gisservers")
    KqRespEntity<List<String>> getServerList();

    // serviceName is optional, and when it is null Feign leaves the query parameter out of the
    // request.
    @GetMapping(value = "/servicesCheckHealth")
    KqRespEntity<List<Map<String, Object>>> servicesCheckHealth(@RequestParam(value = "serviceName", required = false) String serviceName);

    @KqOpenApi(name = "services.props", description = "查询GIS服务属性")
    @GetMapping(value = "/services/{serviceName}/props")
    KqRespEntity<BaseServiceInfo> queryServiceProps(@PathVariable("serviceName") String serviceName);

    // Every filter is optional, so null filters are left out of the query and the server receives
    // only the ones that are set.
    @KqOpenApi(name = "nodes.manager.reginfo", description = "查询服务注册信息")
    @GetMapping(value="/nodes/info")
    KqRespEntity<List<KqServiceRegInfo>> getServiceRegInfo(@RequestParam(required = false) String serviceName, @RequestParam(required = false) String serviceAlias, @RequestParam(required = false) String instanceId, @RequestParam(required = false) String[] tags, @RequestParam(required = false) String nodeType);

    // A null userLang leaves the parameter out of the request.
    @GetMapping(value = "/servicetype")
    KqRespEntity<List<KqServiceType>> getAllServiceType(@RequestParam(defaultValue = "true") Boolean userLang);

    @GetMapping(value="/user/tokeninfo")
    KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> getUserInfoByToken(@RequestParam String authToken);

    @GetMapping(value="/permission/anonymous-permission")
    KqRespEntityAdapterToStandard<KqRespEntity<JSONObject>> getAnonymousPermission(@RequestParam String
                                                                                   serviceName);

    // Sends both the token and the service name as required query parameters. On failure the
    // fallback returns BAD_REQUEST with no data.
    @GetMapping(value = "/permission/view-service-detail/check")
    KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> check(@RequestParam String authToken, @RequestParam String serviceName);

    @GetMapping(value="/services/service-url")
    KqRespEntityAdapterToStandard<KqRespEntity<Map<String,String>>> getServiceUrl(@RequestParam(required = false) String serviceType);


    // The fallback for this call reports true, so a failed lookup reads as the service existing.
    @GetMapping(value="/services/isGisServiceExistInSelfDb")
    KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> isGisServiceExistInSelfDb(@RequestParam String serviceName);
}
