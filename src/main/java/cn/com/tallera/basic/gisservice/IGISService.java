/*
 * Declares the management surface for published GIS services: listing and deploying them, creating
 * them dynamically, thumbnails, tile caching on one node or distributed, cache clearing, start,
 * stop, update and delete, metadata queries, and calls into geometry and geoprocessing methods.
 * Every method except getMetadata and getCommonMetadata takes trailing URI varargs.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description gis服务
 */
public interface IGISService {
    List<KqServiceType> getSupportedServiceType(URI... specialUri);

    GISServiceDTO get(String folderName, String serviceType, boolean needDetail, URI... specialUri);

    BaseServiceInfo deployService(MultipartFile file, MultipartFile networkconfig, MultipartFile thumbfile, KqServiceDeployParams params, URI... specialUri);

    /**
     * There are two overloads: this one builds a service from a JSON array of layers with a
     * thumbnail file and an SRS, while the next builds one from cache and tile storage settings,
     * with levels and EPSG given as Strings.
     */
    BaseServiceInfo dynamicCreateService(JSONArray layers, String serviceType, String foldername, String servicename, String aliasname, String description, String tilepath, boolean isDefaultTheme, String owner, String scaleinfo, MultipartFile thumbfile, String srs, URI... specialUri);
    BaseServiceInfo dynamicCreateService(String servicename, String foldername, String servicetype, String cacheMode, String tileStorageInfo, String storageInfo, String cachePath, String minLevel, String maxLevel, String tileFormat, String epsg, String wkt, URI... specialUri);

    boolean createThumb(String serviceName, URI... specialUri);

    boolean deleteThumb(String serviceName, URI... specialUri);

    boolean updateThumb(String serviceName, MultipartFile thumbfile, URI... specialUri);

    /**
     * Cache options come in as an untyped map, and the stop and status calls below pick the cache
     * by an int type code.
     */
    String startCache(String name, Map<String, Object> map, URI... specialUri);

    String stopCache(String name, int type, URI... specialUri);

    JSONObject getCacheStatus(String serviceName, int type, URI... specialUri);

    BaseServiceInfo getByName(String serviceName, URI... specialUri);

    /**
     * This overload adds a boxed isCommonService flag, which may be null.
     */
    BaseServiceInfo getByName(String serviceName, Boolean isCommonService, URI... specialUri);

    boolean update(KqServicePropsParams props, URI... specialUri);

    boolean delete(String serviceName, URI... specialUri);

    boolean start(String serviceName, URI... specialUri);

    boolean stop(String serviceName, URI... specialUri);

    /**
     * Both the method name and its parameters are given as JSON, so the parameter set is not
     * checked at compile time.
     */
    JSONObject execGeometryMethod(String methodName,JSONObject paramJsonObj,URI... specialUri);
    JSONObject exportShp(String canary,String data,String geoSRS,URI... specialUri);

    JSONObject execGeoProcessingMethod(JSONObject paramJsonObj,URI... specialUri);

    /**
     * The return type is Object, so callers must cast; the matching stop call also returns Object,
     * while the status call returns a String.
     */
    Object startDistributeCache(KqDistributecacheParams param, URI... specialUri);

    Object stopDistributeCache(String servicename, int tileType, URI... specialUri);

    String getDistributeCacheStatus(String servicename, int tileType, URI... specialUri);

    JSONArray getTask(String requestMethodType, String interfacename, URI... specialUri);

    ServiceMetadata getMetadataByName(String serviceName,URI... specialUri);

    /**
     * These two take no URI varargs, unlike the other metadata lookups.
     */
    List<ServiceMetadata> getMetadata();

    List<ServiceMetadata> getCommonMetadata();

    MapServiceMetadata getMapMetadataByName(String serviceName, URI... specialUri);

    boolean testTileDatasourceConnect(String storageInfo,URI... specialUri);

    JSONArray getTileCatalogName(String storageInfo,URI... specialUri);

    JSONObject getCacheInfo(String cacheMode, String storageInfo, String cachePath, URI... specialUri);

    /**
     * Each of the three flags selects one kind of tile to clear: raster, MVT or dynamic.
     */
    JSONObject startClearCache(String serviceName, boolean clearRasterTile, boolean clearMVTTile, boolean clearDynamicTile, URI... specialUri);

    JSONObject stopClearCache(String serviceName,URI... specialUri);

    /**
     * Levels and EPSG are Integers here, whereas dynamicCreateService takes them as Strings.
     */
    JSONObject editService(String serviceName, Integer minLevel, Integer maxLevel, String tileFormat, Integer epsg, String wkt, URI... specialUri);

}
