/*
 * Lists, creates, updates and deletes folders through the /manager endpoints when
 * spring.cloud.consul.enabled is false. Each method builds a MockHttpServletRequest, sets form
 * parameters, and calls RequestHandler with the endpoint name, the request and a fresh response
 * from newResponse. The list call converts the returned array into KqFolder objects. The create,
 * update and delete calls discard the reply and return true once invoke returns, so errors can
 * only come back as exceptions from invoke.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.common.util.CommonUtil;

import com.alibaba.fastjson.JSONArray;

import java.net.URI;
import java.util.List;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * With spring.cloud.consul.enabled absent or true, Spring does not register this class.
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class FolderServiceImpl extends BaseServiceImpl implements IFolderService {
    @Autowired
    RequestHandler requestHandler;

    @Override
    public List<KqFolder> get(URI... specialUri) {
        MockHttpServletRequest request = newRequest("/manager/getfolderlist");
        // The listing always sends gettypelist as true, and callers have no way to change it.
        request.setParameter("gettypelist", "true");
        JSONArray result = requestHandler.invoke(request, "getfolderlist", request, newResponse(request));
        // CommonUtil.toList maps each element of the returned array to a KqFolder.
        return CommonUtil.toList(result, KqFolder.class);
    }

    @Override
    public boolean add(String name, String aliasName, String description, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/manager/createfolder", HttpMethod.POST.name());
        // The three values are sent as given, and a null aliasName or description is passed on as
        // is.
        request.setParameter("name", name);
        request.setParameter("aliasName", aliasName);
        request.setParameter("description", description);
        requestHandler.invoke(request, "createfolder", request, newResponse(request));
        return true;
    }

    @Override
    public boolean delete(String name, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/manager/deletefolder", HttpMethod.POST.name());
        // Only the folder name is sent, and the call uses POST, not DELETE.
        request.setParameter("name", name);
        requestHandler.invoke(request, "deletefolder", request, newResponse(request));
        return true;
    }

    @Override
    public boolean update(String name, String aliasName, String description, URI... specialUri) {
        // The update uses the same three parameters as create, and like create and delete it goes
        // out as POST.
        MockHttpServletRequest request = newRequest("/manager/setfolder", HttpMethod.POST.name());
        request.setParameter("name", name);
        request.setParameter("aliasName", aliasName);
        request.setParameter("description", description);
        requestHandler.invoke(request, "setfolder", request, newResponse(request));
        return true;
    }

}
