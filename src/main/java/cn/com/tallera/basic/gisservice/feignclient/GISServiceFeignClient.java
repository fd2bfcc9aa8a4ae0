/*
 * Exposes GIS service management through an injected Feign interface: service types, deployment,
 * dynamic creation, thumbnails, tile and distributed caches, start/stop/delete, geometry and
 * geoprocessing calls, and metadata lookups. The bean is created only when
 * spring.cloud.consul.enabled is "true". Almost every method forwards its arguments unchanged,
 * with the trailing URIs reduced by the inherited getUri, and returns what getData yields for the
 * response. The methods that return boolean discard that value and return true. getMetadataByName
 * and testTileDatasourceConnect add small post-processing of their own.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.basic.gisservice.feign.GISServiceFeign;
import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class GISServiceFeignClient extends BaseFeignClient implements IGISService {
    @Autowired
    GISServiceFeign gisServiceFeign;

    @Override
    public List<KqServiceType> getSupportedServiceType(URI... specialUri) {
        return getData(gisServiceFeign.getSupportedServiceType(getUri(specialUri)));
    }

    @Override
    public GISServiceDTO get(String folderName, String serviceType, boolean needDetail, URI... specialUri) {
        return getData(gisServiceFeign.get(folderName, serviceType, needDetail, getUri(specialUri)));
    }

    @Override
    public BaseServiceInfo deployService(MultipartFile file, MultipartFile networkconfig, MultipartFile thumbfile, KqServiceDeployParams params, URI... specialUri) {
        return getData(gisServiceFeign.deployService(file, networkconfig, thumbfile, params, getUri(specialUri)));
    }

    @Override
    public BaseServiceInfo dynamicCreateService(JSONArray layers, String serviceType, String foldername, String servicename, String aliasname, String description, String tilepath, boolean isDefaultTheme, String owner, String scaleinfo, MultipartFile thumbfile, String srs, URI... specialUri) {
        return getData(gisServiceFeign.dynamicCreateService(layers, serviceType, foldername, servicename, aliasname, description, tilepath, isDefaultTheme, owner, scaleinfo, thumbfile, srs, getUri(specialUri)));
    }

    /**
     * This overload differs from the one above only by its parameter list, and both forward
     * positionally to the matching Feign overload. Any reordering there must therefore be mirrored
     * here.
     */
    @Override
    public BaseServiceInfo dynamicCreateService(String servicename, String foldername, String servicetype, String cacheMode, String tileStorageInfo, String storageInfo, String cachePath, String minLevel, String maxLevel, String tileFormat, String epsg, String wkt, URI... specialUri) {
        return getData(gisServiceFeign.dynamicCreateService(servicename, foldername, servicetype, cacheMode, tileStorageInfo, storageInfo, cachePath, minLevel, maxLevel, tileFormat, epsg, wkt, getUri(specialUri)));
    }

    /**
     * getData's value is ignored and true is returned. Neither this method nor the thumbnail,
     * update, delete, start or stop methods below can return false, so a failure can reach the
     * caller only as an exception.
     */
    @Override
    public boolean createThumb(String serviceName, URI... specialUri) {
        getData(gisServiceFeign.createThumb(serviceName, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean deleteThumb(String serviceName, URI... specialUri) {
        getData(gisServiceFeign.deleteThumb(serviceName, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean updateThumb(String serviceName, MultipartFile thumbfile, URI... specialUri) {
        getData(gisServiceFeign.updateThumb(serviceName, thumbfile, getUri(specialUri)));
        return true;
    }

    /**
     * The cache options map is forwarded as-is, with no keys checked or added here.
     */
    @Override
    public String startCache(String name, Map<String, Object> map, URI... specialUri) {
        return getData(gisServiceFeign.startCache(name, map, getUri(specialUri)));
    }

    /**
     * type is forwarded as a plain int with no range check; the same holds for the tileType
     * arguments of the distributed-cache methods.
     */
    @Override
    public String stopCache(String name, int type, URI... specialUri) {
        return getData(gisServiceFeign.stopCache(name, type, getUri(specialUri)));
    }

    @Override
    public JSONObject getCacheStatus(String serviceName, int type, URI... specialUri) {
        return getData(gisServiceFeign.getCacheStatus(serviceName, type, getUri(specialUri)));
    }

    @Override
    public BaseServiceInfo getByName(String serviceName, URI ...specialUri) {
        return getData(gisServiceFeign.getByName(serviceName, getUri(specialUri)));
    }

    /**
     * The Boolean overload may receive null, which is forwarded unchanged to the Feign call.
     */
    @Override
    public BaseServiceInfo getByName(String serviceName, Boolean isCommonService, URI ...specialUri) {
        return getData(gisServiceFeign.getByName(serviceName, isCommonService, getUri(specialUri)));
    }

    @Override
    public boolean update(KqServicePropsParams props, URI ...specialUri) {
        getData(gisServiceFeign.update(props, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean delete(String serviceName, URI ...specialUri) {
        getData(gisServiceFeign.delete(serviceName, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean start(String serviceName, URI ...specialUri) {
        getData(gisServiceFeign.start(serviceName, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean stop(String serviceName, URI ...specialUri) {
        getData(gisServiceFeign.stop(serviceName, getUri(specialUri)));
        return true;
    }

    @Override
    public JSONObject execGeometryMethod(String methodName, JSONObject paramJsonObj, URI ...specialUri) {
        return getData(gisServiceFeign.execGeometryMethod(methodName, paramJsonObj, getUri(specialUri)));
    }

    @Override
    public JSONObject exportShp(String canary, String data, String geoSRS, URI ...specialUri) {
        return getData(gisServiceFeign.exportShp(canary, data, geoSRS, getUri(specialUri)));
    }

    @Override
    public JSONObject execGeoProcessingMethod(JSONObject paramJsonObj, URI ...specialUri) {
        return getData(gisServiceFeign.execGeoProcessingMethod(paramJsonObj, getUri(specialUri)));
    }

    @Override
    public Object startDistributeCache(KqDistributecacheParams param, URI ...specialUri) {
        return getData(gisServiceFeign.startDistributeCache(param, getUri(specialUri)));
    }

    @Override
    public Object stopDistributeCache(String servicename, int tileType, URI ...specialUri) {
        return getData(gisServiceFeign.stopDistributeCache(servicename, tileType, getUri(specialUri)));
    }

    @Override
    public String getDistributeCacheStatus(String servicename, int tileType, URI ...specialUri) {
        return getData(gisServiceFeign.getDistributeCacheStatus(servicename, tileType, getUri(specialUri)));
    }

    @Override
    public JSONArray getTask(String requestMethodType,String interfacename, URI ...specialUri) {
        return getData(gisServiceFeign.getTask(requestMethodType, interfacename, getUri(specialUri)));
    }

    /**
     * Only the first element of the returned list is used. A null or empty list yields null. A
     * first entry that is not a common service is returned untouched. Otherwise the entry is
     * returned through setServiceType(COMMON_SERVICE), whose return value becomes the result.
     */
    @Override
    public ServiceMetadata getMetadataByName(String serviceName, URI ...specialUri) {
        List<ServiceMetadata> result = getData(gisServiceFeign.getMetadataByName(serviceName, getUri(specialUri)));
        if(CollUtil.isEmpty(result)){
            return null;
        }else if(!result.get(0).isCommonService()){
            return result.get(0);
        }
        return result.get(0).setServiceType(ServiceType.COMMON_SERVICE);
    }

    /**
     * getMetadata and getCommonMetadata take no URIs, so getUri is never called for them.
     */
    @Override
    public List<ServiceMetadata> getMetadata() {
        return getData(gisServiceFeign.getMetadata());
    }

    @Override
    public List<ServiceMetadata> getCommonMetadata() {
        return getData(gisServiceFeign.getCommonMetadata());
    }

    @Override
    public MapServiceMetadata getMapMetadataByName(String serviceName, URI ...specialUri) {
        return getData(gisServiceFeign.getMapMetadataByName(serviceName, getUri(specialUri)));
    }

    @Override
    public boolean testTileDatasourceConnect(String storageInfo, URI ...specialUri) {
        // Boolean.TRUE.equals turns a null or false payload into false without an unboxing
        // NullPointerException.
        return Boolean.TRUE.equals(getData(gisServiceFeign.testTileDatasourceConnect(storageInfo, getUri(specialUri))));
    }

    @Override
    public JSONArray getTileCatalogName(String storageInfo, URI ...specialUri) {
        return getData(gisServiceFeign.getTileCatalogName(storageInfo, getUri(specialUri)));
    }

    @Override
    public JSONObject getCacheInfo(String cacheMode, String storageInfo, String cachePath, URI ...specialUri) {
        return getData(gisServiceFeign.getCacheInfo(cacheMode, storageInfo, cachePath, getUri(specialUri)));
    }

    /**
     * The three clear flags are passed through independently, so any combination, including all
     * false, reaches the remote call.
     */
    @Override
    public JSONObject startClearCache(String serviceName, boolean clearRasterTile, boolean clearMVTTile, boolean clearDynamicTile, URI ...specialUri) {
        return getData(gisServiceFeign.startClearCache(serviceName, clearRasterTile, clearMVTTile, clearDynamicTile, getUri(specialUri)));
    }

    @Override
    public JSONObject stopClearCache(String serviceName, URI ...specialUri) {
        return getData(gisServiceFeign.stopClearCache(serviceName, getUri(specialUri)));
    }

    @Override
    public JSONObject editService(String serviceName, Integer minLevel, Integer maxLevel, String tileFormat, Integer epsg, String wkt, URI ...specialUri) {
        return getData(gisServiceFeign.editService(serviceName, minLevel, maxLevel, tileFormat, epsg, wkt, getUri(specialUri)));
    }
}
