/*
 * Declares the remote calls for aggregation services: creating and deleting a service group,
 * listing groups or reading one by name, and pausing, resuming, adding or deleting a single
 * service inside a group. Spring Cloud OpenFeign builds the implementation and turns each method
 * into an HTTP request to a path from AggrServiceConstants. Arguments go as query or path values,
 * and no method sends a request body. @SpringQueryMap spreads the fields of KqServiceDeployParams
 * into query parameters. Feign treats the trailing URI argument as the base URL for that one call,
 * so a caller can aim a request at a chosen host instead of the one resolved for "gis-service".
 * delete, stopSubService, startSubService and deleteSubService change state but are sent as GET.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.constants.AggrServiceConstants;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.net.URI;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Targets the "gis-service" service with the context path from KQGIS_CTX_PATH, which is "/kqgis"
 * when unset. For example, GET_BYNAME with servicegroup "g1" becomes
 * "/kqgis/aggregation/manager/g1/getinfo". contextId keeps this client apart from other clients
 * aimed at the same service name. When fallbacks are active, AggrServiceFallbackFactory returns
 * ERROR responses instead of exceptions. Like that factory, the client is registered only when
 * Feign and Hystrix are present and spring.cloud.consul.enabled is "true".
 */
@FeignClient(contextId = "AggrServiceFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = AggrServiceFallbackFactory.class)
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface AggrServiceFeign {

    /**
     * 新增聚合服务
     * @param params
     * @param serviceTags
     * @param specialUri
     * @return
     */
    @PostMapping(AggrServiceConstants.ADD)
    KqGisServiceRespEntity<String> add(@SpringQueryMap KqServiceDeployParams params, @RequestParam(required = false) List<String> serviceTags, URI specialUri);


    /**
     * 聚合服务 - 删除聚合服务
     * @param group_guid
     * @param serviceName
     * @param forcedelete
     * @param specialUri
     * @return
     */
    @GetMapping(AggrServiceConstants.DELETE)
    KqGisServiceRespEntity<String> delete(@RequestParam String group_guid, @RequestParam (required = false)String serviceName, @RequestParam boolean forcedelete, URI specialUri);


    /**
     * 聚合服务-获取服务列表
     * @param specialUri
     * @return
     */
    @GetMapping(AggrServiceConstants.GET)
    KqGisServiceRespEntity<List<AggrServiceInfo>> get(URI specialUri);




    /**
     * 聚合服务-获取单个服务信息
     * @param servicegroup
     * @param specialUri
     * @return
     */
    @GetMapping(AggrServiceConstants.GET_BYNAME)
    KqGisServiceRespEntity<AggrServiceInfo> getByName(@PathVariable("servicegroup") String servicegroup, URI specialUri);


    /**
     * 聚合服务 - 暂停子服务
     * @param servicegroup
     * @param service_guid
     * @param params
     * @param specialUri
     * @return
     */
    @GetMapping(AggrServiceConstants.STOP_SUBSERVICE)
    KqGisServiceRespEntity<String> stopSubService(@PathVariable("servicegroup") String servicegroup, @RequestParam String service_guid, @SpringQueryMap KqServiceDeployParams params, URI specialUri);

    /**
     * 聚合服务 - 恢复子服务
     * @param servicegroup
     * @param service_guid
     * @param params
     * @param specialUri
     * @return
     */
    @GetMapping(AggrServiceConstants.START_SUBSERVICE)
    KqGisServiceRespEntity<String> startSubService(@PathVariable("servicegroup") String servicegroup, @RequestParam String service_guid, @SpringQueryMap KqServiceDeployParams params, URI specialUri);


    /**
     * 聚合服务-添加单个服务
     * @param servicegroup
     * @param service_url
     * @param aliasname
     * @param description
     * @param serviceToken
     * @param params
     * @param specialUri
     * @return
     */
    @PostMapping(AggrServiceConstants.ADD_SUBSERVICE)
    KqGisServiceRespEntity<AggrServiceInfo> addSubService(@PathVariable("servicegroup") String servicegroup,
                                                       @RequestParam String service_url,
                                                       @RequestParam(required = false) String aliasname,
                                                       @RequestParam(required = false) String description,
                                                       @RequestParam String serviceToken,
                                                       @SpringQueryMap KqServiceDeployParams params,
                                                       URI specialUri);


    /**
     * 聚合服务 - 删除单个服务
     * @param servicegroup
     * @param service_guid
     * @param specialUri URL or consul
     * @return
     */
    @GetMapping(AggrServiceConstants.DELETE_SUBSERVICE)
    KqGisServiceRespEntity<String> deleteSubService(@PathVariable("servicegroup")String servicegroup, @RequestParam String service_guid, URI specialUri);


}
