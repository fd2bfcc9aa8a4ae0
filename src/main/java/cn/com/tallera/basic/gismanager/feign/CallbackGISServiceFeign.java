/*
 * Declares the HTTP contract of gis-manager's service, folder and permission endpoints as a Spring
 * Cloud OpenFeign client, reached by service name and rooted at "/". Every argument travels as a
 * request parameter, and the paths come from GISServiceConstants, so save and remove, and the
 * three folder calls, differ only by HTTP method. When a call fails,
 * CallbackGISServiceFallbackFactory supplies the response. The interface has the same conditions
 * as its fallback factory; with Consul disabled, CallbackGISServiceImpl dispatches the same paths
 * in-process instead.
 */
package cn.com.tallera.basic.gismanager.feign;

import cn.com.tallera.basic.gismanager.constants.GISServiceConstants;
import cn.com.tallera.common.model.KqRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * CallbackGIS Service Feign Client
 * 
 */
@FeignClient(contextId = "CallbackGISServiceFeign", name = "gis-manager",
        path = "/",
        fallbackFactory = CallbackGISServiceFallbackFactory.class)
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface CallbackGISServiceFeign {

    @PostMapping(GISServiceConstants.SERVICE_SAVE)
    KqRespEntity<Boolean> save(
            @RequestParam String serviceName,
            @RequestParam String owner,
            @RequestParam Integer cid,
            @RequestParam String nodeUrl);

    @PutMapping(GISServiceConstants.SERVICE_UPDATE_PROPS)
    KqRespEntity<Boolean> updateProps(
            @RequestParam String serviceName,
            @RequestParam String nodeUrl);

    @DeleteMapping(GISServiceConstants.SERVICE_REMOVE)
    KqRespEntity<Boolean> remove(
            @RequestParam String serviceName,
            @RequestParam String nodeUrl);

    // aliasName and description are optional and may be null, while folderName and nodeUrl are
    // required.
    @PostMapping(GISServiceConstants.Folder_ADD)
    KqRespEntity<Boolean> addFolder(
            @RequestParam String folderName,
            @RequestParam(required = false) String aliasName,
            @RequestParam(required = false) String description,
            @RequestParam String nodeUrl);

    // Unlike addFolder, this update sends no nodeUrl.
    @PutMapping(GISServiceConstants.FOLDER_UPDATE)
    KqRespEntity<Boolean> updateFolder(
            @RequestParam String folderName,
            @RequestParam(required = false) String aliasName,
            @RequestParam(required = false) String description);

    @DeleteMapping(GISServiceConstants.FOLDER_REMOVE)
    KqRespEntity<Boolean> removeFolder(
            @RequestParam String folderName,
            @RequestParam String nodeUrl);

    // The trailing loginName here is a literal path segment, not a placeholder, and the login name
    // itself travels as a parameter. Only serviceName, serviceType and loginName are required.
    @PostMapping(GISServiceConstants.SERVICE_PERMISSION_SAVE)
    KqRespEntity<String> savePermission(
            @RequestParam String serviceName,
            @RequestParam String serviceType,
            @RequestParam String loginName,
            @RequestParam(required = false) String uaToken,
            @RequestParam(required = false) String[] serviceTags,
            @RequestParam(required = false, defaultValue = "false") boolean isRegisterNode);
}
