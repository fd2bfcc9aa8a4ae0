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
    List<KqServiceType> getSupportedServiceType(URI... kqIPURI);

    GISServiceDTO get(String serviceType, String folder, boolean thumb, URI... kqIPURI);

    BaseServiceInfo deployService(MultipartFile config, MultipartFile service, MultipartFile thumb, KqServiceDeployParams kqServiceDeployParams, URI... kqIPURI);

    BaseServiceInfo dynamicCreateService(JSONArray tileMatrixSet, String name, String title, String type, String url, String header, String crs, boolean reverse, String window, String wmtsLayer, MultipartFile thumb, String addr, URI... kqIPURI);
    BaseServiceInfo dynamicCreateService(String serviceName, String source,String filePath, String type, String serviceUrl, String user, String password, String crs, String foldersName,String thumFilePath, String window, String wmtsLayer,URI... kqIPURI);

    boolean createThumb(String id, URI... kqIPURI);

    boolean deleteThumb(String id, URI... kqIPURI);

    boolean updateThumb(String id, MultipartFile thumb, URI... kqIPURI);

    String startCache(String jsonStr, Map<String, Object> fileMap, URI... kqIPURI);

    String stopCache(String taskId, int code, URI... kqIPURI);

    JSONObject getCacheStatus(String pageId, int offset, URI... kqIPURI);

    BaseServiceInfo getByName(String serviceName, URI... kqIPURI);

    BaseServiceInfo getByName(String serviceName, Boolean iscut, URI... kqIPURI);

    boolean update(KqServicePropsParams kqServicePropsParams, URI... kqIPURI);

    boolean delete(String serviceName, URI... kqIPURI);

    boolean start(String serviceName, URI... kqIPURI);

    boolean stop(String serviceName, URI... kqIPURI);

    JSONObject execGeometryMethod(String method,JSONObject jsObj,URI... kqIPURI);
    JSONObject exportShp(String name,String fileName,String filepath,URI... kqIPURI);

    JSONObject execGeoProcessingMethod(JSONObject jsObj,URI... kqIPURI);

    Object startDistributeCache(KqDistributecacheParams params, URI... kqIPURI);

    Object stopDistributeCache(String taskId, int code, URI... kqIPURI);

    String getDistributeCacheStatus(String pageId, int offset, URI... kqIPURI);

    JSONArray getTask(String serviceName, String type, URI... kqIPURI);

    ServiceMetadata getMetadataByName(String serviceName,URI... kqIPURI);

    List<ServiceMetadata> getMetadata();

    List<ServiceMetadata> getCommonMetadata();

    MapServiceMetadata getMapMetadataByName(String serviceName, URI... kqIPURI);

    boolean testTileDatasourceConnect(String db,URI... kqIPURI);

    JSONArray getTileCatalogName(String db,URI... kqIPURI);

    JSONObject getCacheInfo(String name, String folder, String callback, URI... kqIPURI);

    JSONObject startClearCache(String name, boolean isAll, boolean level, boolean bound, URI... kqIPURI);

    JSONObject stopClearCache(String taskId,URI... kqIPURI);

    JSONObject editService(String name, Integer storageFormat, Integer minLevel, String xmlString, Integer maxLevel, String crs, URI... kqURI);

}
