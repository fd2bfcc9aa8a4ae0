/*
 * Implements ICallbackGISService over the CallbackGISServiceFeign client when Consul is enabled,
 * as the counterpart of the in-process CallbackGISServiceImpl. Each method forwards its arguments
 * unchanged and hands the returned KqRespEntity to the inherited getData. getData returns the data
 * on a SUCCESS code and otherwise throws KqException prefixed with "gis-manager报错：". Responses
 * from the fallback factory carry the failure's code, BAD_REQUEST for causes other than
 * KqException, so a failed call surfaces here as that exception rather than as a false return.
 */
package cn.com.tallera.basic.gismanager.feignclient;

import cn.com.tallera.basic.gismanager.ICallbackGISService;
import cn.com.tallera.basic.gismanager.feign.CallbackGISServiceFeign;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Feign Client 实现 gis-manager 功能
 *
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class CallbackGISServiceFeignClient extends BaseFeignClient
        implements ICallbackGISService {

    @Autowired
    CallbackGISServiceFeign callbackGISServiceFeign;

    @Override
    public boolean save(String serviceName, String owner, Integer cid, String nodeUrl) {
        return getData(callbackGISServiceFeign.save(serviceName, owner, cid, nodeUrl));
    }

    @Override
    public boolean updateProps(String serviceName, String nodeUrl) {
        return getData(callbackGISServiceFeign.updateProps(serviceName, nodeUrl));
    }

    @Override
    public boolean remove(String serviceName, String nodeUrl) {
        return getData(callbackGISServiceFeign.remove(serviceName, nodeUrl));
    }

    @Override
    public boolean addFolder(String folderName, String aliasName, String description, String nodeUrl) {
        return getData(callbackGISServiceFeign.addFolder(folderName, aliasName, description, nodeUrl));
    }

    @Override
    public boolean updateFolder(String folderName, String aliasName, String description) {
        return getData(callbackGISServiceFeign.updateFolder(folderName, aliasName, description));
    }

    @Override
    public boolean removeFolder(String folderName, String nodeUrl) {
        return getData(callbackGISServiceFeign.removeFolder(folderName, nodeUrl));
    }

    @Override
    public String savePermission(String serviceName, String serviceType, String loginName, String uaToken, List<String> serviceTags, boolean isRegisterNode) {
        // The interface takes a list but the Feign method takes an array, so the tags are copied
        // into a String[]. A null list is passed on as null.
        return getData(callbackGISServiceFeign.savePermission(serviceName, serviceType, loginName, uaToken,
                serviceTags == null ? null : serviceTags.toArray(new String[0]), isRegisterNode));
    }
}
