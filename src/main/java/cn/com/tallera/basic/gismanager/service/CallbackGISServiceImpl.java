/*
 * Implements ICallbackGISService in-process when Consul is disabled, as the counterpart of the
 * Feign-based CallbackGISServiceFeignClient. Each method builds a mock request from the endpoint's
 * path and HTTP method in GISServiceConstants, sets the arguments as string parameters, and passes
 * the request along with the typed arguments to RequestHandler. The request is only used to find
 * the controller method; the typed arguments are what the method actually receives, in the order
 * given. RequestHandler returns the response data or throws KqException on a non-success code, and
 * each method casts that data to its own return type.
 */
package cn.com.tallera.basic.gismanager.service;

import cn.com.tallera.basic.gismanager.ICallbackGISService;
import cn.com.tallera.basic.gismanager.constants.GISServiceConstants;
import cn.com.tallera.basic.gismanager.handler.RequestHandler;
import cn.com.tallera.common.util.JacksonUtil;

import java.util.List;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * 通过 MockHttpServletRequest 调用 对外接口，避免重复开发 HTTP 参数检查
 *
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class CallbackGISServiceImpl extends BaseServiceImpl implements ICallbackGISService {

    @Autowired
    RequestHandler requestHandler;

    @Override
    public boolean save(String serviceName, String owner, Integer cid, String nodeUrl) {
        // The HTTP method matters here: SERVICE_SAVE and SERVICE_REMOVE share one path, so POST
        // here and DELETE in remove select different handlers.
        MockHttpServletRequest request = newRequest(GISServiceConstants.SERVICE_SAVE, HttpMethod.POST.name());
        request.setParameter("serviceName", serviceName);
        request.setParameter("owner", owner);
        // cid is turned into text for the parameter map, while the handler receives the Integer
        // itself; a null cid becomes the text "null".
        request.setParameter("cid", String.valueOf(cid));
        request.setParameter("nodeUrl", nodeUrl);
        // The arguments must appear in the handler's parameter order, because RequestHandler
        // passes them on positionally.
        return (Boolean) requestHandler.invoke(request, serviceName, owner, cid, nodeUrl);
    }

    @Override
    public boolean updateProps(String serviceName, String nodeUrl) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.SERVICE_UPDATE_PROPS, HttpMethod.PUT.name());
        request.setParameter("serviceName", serviceName);
        request.setParameter("nodeUrl", nodeUrl);
        return (Boolean) requestHandler.invoke(request, serviceName, nodeUrl);
    }

    @Override
    public boolean remove(String serviceName, String nodeUrl) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.SERVICE_REMOVE, HttpMethod.DELETE.name());
        request.setParameter("serviceName", serviceName);
        request.setParameter("nodeUrl", nodeUrl);
        return (Boolean) requestHandler.invoke(request, serviceName, nodeUrl);
    }

    @Override
    public boolean addFolder(String folderName, String aliasName, String description, String nodeUrl) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.Folder_ADD, HttpMethod.POST.name());
        request.setParameter("folderName", folderName);
        request.setParameter("aliasName", aliasName);
        request.setParameter("description", description);
        request.setParameter("nodeUrl", nodeUrl);
        return (Boolean) requestHandler.invoke(request, folderName, aliasName, description, nodeUrl);
    }

    @Override
    public boolean updateFolder(String folderName, String aliasName, String description) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.FOLDER_UPDATE, HttpMethod.PUT.name());
        request.setParameter("folderName", folderName);
        request.setParameter("aliasName", aliasName);
        request.setParameter("description", description);
        return (Boolean) requestHandler.invoke(request, folderName, aliasName, description);
    }

    @Override
    public boolean removeFolder(String folderName, String nodeUrl) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.FOLDER_REMOVE, HttpMethod.DELETE.name());
        request.setParameter("folderName", folderName);
        request.setParameter("nodeUrl", nodeUrl);
        return (Boolean) requestHandler.invoke(request, folderName, nodeUrl);
    }

    @Override
    public String savePermission(String serviceName, String serviceType, String loginName, String uaToken, List<String> serviceTags, boolean isRegisterNode) {
        MockHttpServletRequest request = newRequest(GISServiceConstants.SERVICE_PERMISSION_SAVE, HttpMethod.POST.name());
        request.setParameter("serviceName", serviceName);
        request.setParameter("serviceType", serviceType);
        request.setParameter("loginName", loginName);
        request.setParameter("uaToken", uaToken);
        // The tag list goes into the parameter as a JSON string, while the handler is passed the
        // List itself.
        request.setParameter("serviceTags", JacksonUtil.toJSONString(serviceTags));
        request.setParameter("isRegisterNode", String.valueOf(isRegisterNode));
        // isRegisterNode is autoboxed into the argument array. The result is cast to String
        // because this endpoint's data is declared as String.
        return (String) requestHandler.invoke(request, serviceName, serviceType, loginName, uaToken, serviceTags, isRegisterNode);
    }
}
