/*
 * Implements the GIS server operations (service type lists, service listing, deploy, dynamic
 * creation, start, stop, delete, thumbnails, tile-cache jobs, metadata, and geometry and
 * geoprocessing calls) by building a request for a server path, filling its parameters and handing
 * it to the injected RequestHandler. Each method passes invoke the request, one or more operation
 * keys and a response, then casts the returned Object to the type it expects, so a result of a
 * different type raises ClassCastException. Replies that describe one service go through parse,
 * which marks common services and rejects replies BaseServiceInfo cannot read. The bean is created
 * only when spring.cloud.consul.enabled is false.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.val;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * GISServer发布服务
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class GISServiceImpl extends BaseServiceImpl implements IGISService {

    /**
     * Every public method here routes through this handler's invoke, so the bean must be wired
     * before any call.
     */
    @Autowired
    RequestHandler requestHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<KqServiceType> getSupportedServiceType(URI... specialUri) {
        val request = newRequest("/manager/servicetypelist");
        // The operation key "servicetypelist" is passed with the request and a fresh response; the
        // result is expected to be a JSON array, which CommonUtil.toList maps to KqServiceType
        // entries.
        val result = (JSONArray) requestHandler.invoke(request, "servicetypelist", request, newResponse(request));
        return CommonUtil.toList(result, KqServiceType.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GISServiceDTO get(String folderName, String serviceType, boolean needDetail, URI... specialUri) {
        // The folder name, service type and detail flag are sent as three separate request
        // parameters, and the handler's result is cast straight to GISServiceDTO.
        val request = newRequest("/manager/services/list");
        request.setParameter("foldername", folderName);
        request.setParameter("servicetype", serviceType);
        // needDetail is sent as the text "true" or "false".
        request.setParameter("detail", String.valueOf(needDetail));
        return (GISServiceDTO) requestHandler.invoke(request, "list", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseServiceInfo deployService(MultipartFile file, MultipartFile networkconfig, MultipartFile thumbfile,
            KqServiceDeployParams params, URI... specialUri) {
        val request = newRequest("/manager/services/createservice");
        // The three files are cast, not wrapped, so callers must pass BytesMultipartFile instances
        // or null; any other MultipartFile fails here with ClassCastException, whereas
        // dynamicCreateService and updateThumb copy the thumbnail first.
        addFile(request, (BytesMultipartFile) file, (BytesMultipartFile) networkconfig,
                (BytesMultipartFile) thumbfile);
        setParam(request, params);
        JSONObject result = (JSONObject) requestHandler.invoke(request, "createservice", request, newResponse(request));
        // parse may rewrite serviceType inside result and throws KqException if no BaseServiceInfo
        // can be built from it.
        return parse(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseServiceInfo dynamicCreateService(JSONArray layers, String serviceType, String foldername,
            String servicename, String aliasname, String description, String tilepath, boolean isDefaultTheme,
            String owner, String scaleinfo, MultipartFile thumbfile, String srs, URI... specialUri) {
        val request = newRequest("/manager/services/dynamiccreateservice");
        // layers goes through setParam under an explicit key, while every other argument is a
        // plain string set directly on the request.
        setParam(request, "layers", layers);
        request.setParameter("serviceType", serviceType);
        request.setParameter("foldername", foldername);
        request.setParameter("servicename", servicename);
        request.setParameter("aliasname", aliasname);
        request.setParameter("description", description);
        request.setParameter("tilepath", tilepath);
        // The boolean is sent as the text "true" or "false".
        request.setParameter("isDefaultTheme", String.valueOf(isDefaultTheme));
        request.setParameter("owner", owner);
        request.setParameter("scaleinfo", scaleinfo);
        request.setParameter("srs", srs);
        // A thumbnail of any other MultipartFile type is copied into a BytesMultipartFile so that
        // the cast on the next step succeeds.
        if (!(thumbfile instanceof BytesMultipartFile)) {
            thumbfile = new BytesMultipartFile(thumbfile);
        }
        addFile(request, (BytesMultipartFile) thumbfile);
        // Unlike most calls here, no operation key string is passed; invoke gets only the request
        // and the response after the request itself.
        return parse((JSONObject) requestHandler.invoke(request, request, newResponse(request)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseServiceInfo dynamicCreateService(String servicename, String foldername, String servicetype,
            String cacheMode, String tileStorageInfo, String storageInfo, String cachePath, String minLevel,
            String maxLevel, String tileFormat, String epsg, String wkt, URI... specialUri) {
        // Shares its path with the layer-based overload but sends tile-cache settings instead;
        // minLevel and maxLevel arrive as strings and are passed through unchanged.
        val request = newRequest("/manager/services/dynamiccreateservice");
        request.setParameter("servicename", servicename);
        request.setParameter("foldername", foldername);
        request.setParameter("serviceType", servicetype);
        request.setParameter("cacheMode", cacheMode);
        request.setParameter("tileStorageInfo", tileStorageInfo);
        request.setParameter("storageInfo", storageInfo);
        request.setParameter("cachePath", cachePath);
        request.setParameter("minLevel", minLevel);
        request.setParameter("maxLevel", maxLevel);
        request.setParameter("tileFormat", tileFormat);
        request.setParameter("epsg", epsg);
        request.setParameter("wkt", wkt);
        // The reply goes through the same parse step as the other overload, so an unreadable reply
        // ends in KqException.
        return parse((JSONObject) requestHandler.invoke(request, request, newResponse(request)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean createThumb(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/createthumb");
        request.setParameter("name", serviceName);
        requestHandler.invoke(request, "createthumb", request, newResponse(request));
        // true is returned once invoke completes; the handler's result is ignored, so a failure
        // reaches the caller only as an exception. The other boolean methods below follow the same
        // rule.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteThumb(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/thumbdelete");
        request.setParameter("name", serviceName);
        requestHandler.invoke(request, "thumbdelete", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateThumb(String serviceName, MultipartFile thumbfile, URI... specialUri) {
        val request = newRequest("/manager/services/thumbedit");
        request.setParameter("name", serviceName);
        if (!(thumbfile instanceof BytesMultipartFile)) {
            thumbfile = new BytesMultipartFile(thumbfile);
        }
        addFile(request, (BytesMultipartFile) thumbfile);
        // The thumbnail has already been wrapped if needed, so the cast in addFile above cannot
        // fail for a non-null file.
        requestHandler.invoke(request, "thumbedit", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startCache(String name, Map<String, Object> map, URI... specialUri) {
        val request = newRequest("/manager/services/startcacheprocess");
        // The map's entries are added first, and the name parameter is then set on the value
        // setParam returns.
        setParam(request, map).setParameter("name", name);
        return (String) requestHandler.invoke(request, "startcacheprocess", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String stopCache(String name, int type, URI... specialUri) {
        val request = newRequest("/manager/services/stopcacheprocess");
        request.setParameter("name", name);
        // type is an int sent as decimal text, e.g. 2 becomes "2".
        request.setParameter("type", String.valueOf(type));
        return (String) requestHandler.invoke(request, "stopcacheprocess", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getCacheStatus(String serviceName, int type, URI... specialUri) {
        val request = newRequest("/manager/services/querycachestatus");
        request.setParameter("name", serviceName);
        request.setParameter("type", String.valueOf(type));
        return (JSONObject) requestHandler.invoke(request, "querycachestatus", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseServiceInfo getByName(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/queryserviceinfo");
        // This overload queries the queryserviceinfo path with a serviceName parameter; the
        // overload below uses the serviceinfo path with a name parameter.
        request.setParameter("serviceName", serviceName);
        JSONObject result = (JSONObject) requestHandler.invoke(request, "queryserviceinfo", request,
                newResponse(request));
        return parse(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseServiceInfo getByName(String serviceName, Boolean isCommonService, URI... specialUri) {
        val request = newRequest("/manager/services/serviceinfo");
        request.setParameter("name", serviceName);
        // String.valueOf on a null Boolean yields the text "null", so a null isCommonService is
        // sent as that literal rather than left out.
        request.setParameter("isCommonService", String.valueOf(isCommonService));
        JSONObject result = (JSONObject) requestHandler.invoke(request, "serviceinfo", request, newResponse(request));
        return parse(result);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update(KqServicePropsParams props, URI... specialUri) {
        val request = newRequest("/manager/services/setserviceinfo");
        // setParam copies the properties object onto the request; the reply is ignored and success
        // is reported as true.
        setParam(request, props);
        requestHandler.invoke(request, "setserviceinfo", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/delete");
        request.setParameter("name", serviceName);
        requestHandler.invoke(request, "delete", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean start(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/start");
        request.setParameter("name", serviceName);
        requestHandler.invoke(request, "start", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean stop(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/stop");
        request.setParameter("name", serviceName);
        requestHandler.invoke(request, "stop", request, newResponse(request));
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject execGeometryMethod(String methodName, JSONObject paramJsonObj, URI... specialUri) {
        // The path is built from the geometry template and methodName, and the handler receives
        // "geometry" plus methodName as a two-part operation key, e.g. methodName "area" gives the
        // key parts "geometry" and "area".
        val request = newRequest(format("/rest/services/geometry/{methodName}", "methodName", methodName));
        setParam(request, paramJsonObj);
        return (JSONObject) requestHandler.invoke(request, "geometry", methodName, request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject exportShp(String canary, String data, String geoSRS, URI... specialUri) {
        val request = newRequest("/rest/services/geometry/shpexport");
        request.setParameter("canary", canary);
        request.setParameter("data", data);
        request.setParameter("geoSRS", geoSRS);
        // Uses the same two-part key form as execGeometryMethod, with the second part fixed to
        // "shpexport".
        return (JSONObject) requestHandler.invoke(request, "geometry", "shpexport", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject execGeoProcessingMethod(JSONObject paramJsonObj, URI... specialUri) {
        val request = newRequest("/rest/services/geoprocessing/proc");
        setParam(request, paramJsonObj);
        // The geoprocessing key is likewise two parts, "geoprocessing" and "proc", with all
        // parameters taken from paramJsonObj.
        return (JSONObject) requestHandler.invoke(request, "geoprocessing", "proc", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object startDistributeCache(KqDistributecacheParams param, URI... specialUri) {
        val request = newRequest("/manager/services/startdistributecache");
        setParam(request, param);
        // Passes getResponse() where most other calls create newResponse(request); the stop,
        // progress and task calls below do the same. The handler's result is returned without a
        // cast.
        return requestHandler.invoke(request, "startdistributecache", request, getResponse());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object stopDistributeCache(String servicename, int tileType, URI... specialUri) {
        val request = newRequest("/manager/services/stopdistributecache");
        request.setParameter("servicename", servicename);
        request.setParameter("tileType", String.valueOf(tileType));
        // tileType is sent as decimal text and the raw handler result is returned.
        return requestHandler.invoke(request, "stopdistributecache", request, getResponse());
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    public String getDistributeCacheStatus(String servicename, int tileType, URI... specialUri) {
        val request = newRequest("/manager/services/querydistributecacheprogress");
        request.setParameter("servicename", servicename);
        request.setParameter("tileType", String.valueOf(tileType));
        // The progress reply must be a String or null, because it is cast before it is returned.
        return (String) requestHandler.invoke(request, "querydistributecacheprogress", request, getResponse());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONArray getTask(String requestMethodType, String interfacename, URI... specialUri) {
        val request = newRequest("/manager/services/taskmanager");
        // The parameter key "request-method-type" contains hyphens and is sent exactly as written.
        request.setParameter("request-method-type", requestMethodType);
        request.setParameter("interfacename", interfacename);
        return (JSONArray) requestHandler.invoke(request, "taskmanager", request, getResponse());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServiceMetadata getMetadataByName(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/getservicesmetadata");
        request.setParameter("serviceName", serviceName);
        val result = (JSONArray) requestHandler.invoke(request, "getservicesmetadata", request, newResponse(request));
        // CollUtil.isEmpty covers both a null and an empty array, so a name with no match returns
        // null instead of failing on index 0.
        if (CollUtil.isEmpty(result)) {
            return null;
        }
        // Only the first element is converted, even if the handler returns several.
        val metadata = result.getJSONObject(0).toJavaObject(ServiceMetadata.class);
        if (!metadata.isCommonService()) {
            return metadata;
        }
        // For a common service the serviceType is overwritten with COMMON_SERVICE, and the chained
        // setter's return value goes back to the caller.
        return metadata.setServiceType(ServiceType.COMMON_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceMetadata> getMetadata() {
        val request = newRequest("/manager/getservicesmetadata");
        // With no serviceName filter the whole array is mapped; unlike getMetadataByName, no
        // COMMON_SERVICE adjustment is applied here.
        val result = (JSONArray) requestHandler.invoke(request, "getservicesmetadata", request, newResponse(request));
        return CommonUtil.toList(result, ServiceMetadata.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ServiceMetadata> getCommonMetadata() {
        val request = newRequest("/manager/getservicesmetadata");
        // Sends isCommonService as the literal "true", and the returned entries are mapped as they
        // are, with no type adjustment.
        request.setParameter("isCommonService", "true");
        val result = (JSONArray) requestHandler.invoke(request, "getservicesmetadata", request, newResponse(request));
        return CommonUtil.toList(result, ServiceMetadata.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MapServiceMetadata getMapMetadataByName(String serviceName, URI... specialUri) {
        val request = newRequest(format("/rest/services/{serviceName}/map/getmetadata", "serviceName", serviceName));
        // The handler key has three parts: "map", the service name, then "getmetadata".
        val result = (JSONObject) requestHandler.invoke(request, "map", serviceName, "getmetadata", request, newResponse(request));
        return CommonUtil.toObject(result, MapServiceMetadata.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean testTileDatasourceConnect(String storageInfo, URI... specialUri) {
        val request = newRequest("/manager/services/testConnectTileDatasource");
        request.setParameter("storageInfo", storageInfo);
        // The result is cast to Boolean and unboxed for the primitive return, so a null result
        // throws NullPointerException.
        return (Boolean) requestHandler.invoke(request, "testConnectTileDatasource", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONArray getTileCatalogName(String storageInfo, URI... specialUri) {
        val request = newRequest("/manager/services/getTiledCatalogNames");
        request.setParameter("storageInfo", storageInfo);
        // The storage description string is the only input; the result is cast to a JSON array of
        // catalog names.
        return (JSONArray) requestHandler.invoke(request, "getTiledCatalogNames", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getCacheInfo(String cacheMode, String storageInfo, String cachePath, URI... specialUri) {
        val request = newRequest("/manager/services/getcacheinfo");
        request.setParameter("cacheMode", cacheMode);
        request.setParameter("storageInfo", storageInfo);
        request.setParameter("cachePath", cachePath);
        return (JSONObject) requestHandler.invoke(request, "getcacheinfo", request, newResponse(request));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject startClearCache(String serviceName, boolean clearRasterTile, boolean clearMVTTile,
            boolean clearDynamicTile, URI... specialUri) {
        val request = newRequest("/manager/services/startClearCache");
        request.setParameter("serviceName", serviceName);
        // Each of the three flags is sent as the text "true" or "false", so all three are always
        // present on the request.
        request.setParameter("clearRasterTile", String.valueOf(clearRasterTile));
        request.setParameter("clearMVTTile", String.valueOf(clearMVTTile));
        request.setParameter("clearDynamicTile", String.valueOf(clearDynamicTile));
        return (JSONObject) requestHandler.invoke(request, "startClearCache", request, newResponse(request));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject stopClearCache(String serviceName, URI... specialUri) {
        val request = newRequest("/manager/services/stopClearCache");
        request.setParameter("serviceName", serviceName);
        return (JSONObject) requestHandler.invoke(request, "stopClearCache", request, newResponse(request));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject editService(String serviceName, Integer minLevel, Integer maxLevel, String tileFormat,
            Integer epsg, String wkt, URI... specialUri) {
        val request = newRequest("/manager/services/serviceedit");
        request.setParameter("serviceName", serviceName);
        // Each Integer goes through String.valueOf, so a null minLevel, maxLevel or epsg is sent
        // as the text "null"; e.g. minLevel 3 sends "3".
        request.setParameter("minLevel", String.valueOf(minLevel));
        request.setParameter("maxLevel", String.valueOf(maxLevel));
        request.setParameter("tileFormat", tileFormat);
        request.setParameter("epsg", String.valueOf(epsg));
        request.setParameter("wkt", wkt);
        return (JSONObject) requestHandler.invoke(request, "serviceedit", request, newResponse(request));
    }

    // 处理json解析
    private BaseServiceInfo parse(JSONObject json) {
        // Boolean.TRUE.equals treats a missing or null isCommonService as false. When it is true,
        // the caller's JSONObject itself is changed so that serviceType reads "CommonService"
        // before BaseServiceInfo.parse sees it. A null json throws NullPointerException here.
        if (Boolean.TRUE.equals(json.getBoolean("isCommonService"))) {
            json.put("serviceType", "CommonService");
        }
        BaseServiceInfo baseServiceInfo = BaseServiceInfo.parse(json);
        if (baseServiceInfo != null) {
            return baseServiceInfo;
        }
        // A null from BaseServiceInfo.parse becomes a KqException with the BAD_REQUEST code and
        // the whole reply text in its message.
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), "kqgis-server报错：响应数据为" + json);
    }

}
