/*
 * Declares the HTTP contract of the remote gis-service as a Spring Cloud OpenFeign client: each
 * method maps to one manager or REST endpoint under the context path, and Feign builds the request
 * from the annotations at call time. A java.net.URI parameter, which most methods accept as
 * specialUri, replaces the target base for that call. Replies are decoded by the decoder from
 * GISServiceFeignConfig into a KqGisServiceRespEntity, and when a call fails Hystrix substitutes
 * the client from GISServiceFallbackFactory.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.KqServicePropsParams;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * contextId keeps this client's bean names distinct from other clients of gis-service. The path
 * defaults to /kqgis unless the KQGIS_CTX_PATH property or environment variable sets it, and it
 * prefixes every mapping below.
 */
@FeignClient(contextId = "GISServiceFeign",
			 name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}",
			 fallbackFactory = GISServiceFallbackFactory.class,
			 configuration = GISServiceFeignConfig.class)
@ConditionalOnClass({ Feign.class, Hystrix.class })
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface GISServiceFeign {
	
	// @RequestMapping with no method is sent as GET by Spring Cloud OpenFeign's contract.
	// specialUri, carrying no annotation, is taken by Feign as the request's base URL, not as a
	// parameter.
	@RequestMapping("/manager/servicetypelist")
	KqGisServiceRespEntity<List<KqServiceType>> getSupportedServiceType(URI specialUri);
	
	// Both filters are optional, and needDetail is a primitive, so detail is always sent, as true
	// or false.
	@RequestMapping("/manager/services/list")
	KqGisServiceRespEntity<GISServiceDTO> get(@RequestParam(value = "foldername",required = false) String folderName,
			@RequestParam(value = "servicetype",required = false) String serviceType, 
			@RequestParam(value = "detail",required = false,defaultValue = "false") boolean needDetail,
			URI specialUri);
	
	// Sent as one multipart/form-data body: the three files go as named parts alongside the deploy
	// parameters part.
	@PostMapping(value = "/manager/services/createservice",
				 consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	KqGisServiceRespEntity<BaseServiceInfo> deployService(@RequestPart("file") MultipartFile file, 
			@RequestPart("networkconfig") MultipartFile networkconfig, 
			@RequestPart("thumbfile") MultipartFile thumbfile, 
			@RequestPart KqServiceDeployParams params,
			URI specialUri);
	
	// Multipart form that sends the layer list and the naming and display options as request
	// parameters plus a thumbnail part. layers, serviceType, servicename and srs are declared
	// required; the rest may be null.
	@PostMapping(value = "/manager/services/dynamiccreateservice",
				 consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	KqGisServiceRespEntity<BaseServiceInfo> dynamicCreateService(@RequestParam JSONArray layers,
			@RequestParam String serviceType, 
			@RequestParam(required=false) String foldername, 
			@RequestParam String servicename, 
			@RequestParam(required=false) String aliasname, 
			@RequestParam(required=false) String description, 
			@RequestParam(required=false) String tilepath, 
			@RequestParam(required=false,defaultValue="false") boolean isDefaultTheme,
			@RequestParam(required=false) String owner, 
			@RequestParam(required=false) String scaleinfo, 
			@RequestPart("thumbfile") MultipartFile thumbfile, 
			@RequestParam String srs,
			URI specialUri);
	
	// Overload at the same URL for a cache-backed service, with no multipart consumes. Levels,
	// epsg and wkt travel as strings here, unlike the Integer types of editService.
	@PostMapping(value = "/manager/services/dynamiccreateservice")
	KqGisServiceRespEntity<BaseServiceInfo> dynamicCreateService(
			@RequestParam String servicename, 
			@RequestParam String foldername, 
			@RequestParam String servicetype, 
			@RequestParam String cacheMode, 
			@RequestParam(required=false) String tileStorageInfo, 
			@RequestParam(required=false) String storageInfo, 
			@RequestParam(required=false) String cachePath,			
			@RequestParam(required=false) String minLevel,
			@RequestParam(required=false) String maxLevel,
			@RequestParam(required=false) String tileFormat,
			@RequestParam(required=false) String epsg,
			@RequestParam(required=false) String wkt,
			URI specialUri);
	
	@RequestMapping("/manager/services/createthumb")
	KqGisServiceRespEntity<String> createThumb(@RequestParam("name") String serviceName,URI specialUri);
	
	@RequestMapping("/manager/services/thumbdelete")
	KqGisServiceRespEntity<String> deleteThumb(@RequestParam("name") String serviceName,URI specialUri);
	
	@PostMapping(value = "/manager/services/thumbedit",
			 	 consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
	KqGisServiceRespEntity<String> updateThumb(@RequestParam("name") String serviceName,
			@RequestPart("thumbfile") MultipartFile thumbfile,
			URI specialUri) ;
	
	// The Map annotated @RequestParam is expanded into one query parameter per entry beside name;
	// for example, name=roads with map {minLevel=0, maxLevel=5} sends name, minLevel and maxLevel.
	@RequestMapping("/manager/services/startcacheprocess")
	KqGisServiceRespEntity<String> startCache(@RequestParam String name, @RequestParam Map<String,Object> map, URI specialUri);
	
	@RequestMapping("/manager/services/stopcacheprocess")
	KqGisServiceRespEntity<String> stopCache(@RequestParam String name, @RequestParam int type, URI specialUri);
	
	// type is a primitive int and is always sent; this call, stopCache and startCache address a
	// service through a name query parameter.
	@RequestMapping("/manager/services/querycachestatus")
	KqGisServiceRespEntity<JSONObject> getCacheStatus(@RequestParam("name") String serviceName, @RequestParam int type, URI specialUri);
	
	// This overload queries queryserviceinfo with a servicename parameter. The one below uses GET
	// serviceinfo with name and an isCommonService flag, so the two reach different endpoints.
	@RequestMapping("/manager/services/queryserviceinfo")
	KqGisServiceRespEntity<BaseServiceInfo> getByName(@RequestParam("servicename") String serviceName, URI specialUri);

	@GetMapping("/manager/services/serviceinfo")
	KqGisServiceRespEntity<BaseServiceInfo> getByName(@RequestParam String name, @RequestParam(defaultValue = "false") Boolean isCommonService, URI specialUri);
	
	// @SpringQueryMap flattens the props object's fields into query parameters, so this POST
	// carries the settings in its URL, not in a body.
	@PostMapping("/manager/services/setserviceinfo")
	KqGisServiceRespEntity<String> update(@SpringQueryMap KqServicePropsParams props, URI specialUri);
	
	@RequestMapping("/manager/services/delete")
	KqGisServiceRespEntity<String> delete(@RequestParam("name") String serviceName, URI specialUri);
	
	@RequestMapping("/manager/services/start")
	KqGisServiceRespEntity<String> start(@RequestParam("name") String serviceName, URI specialUri);
	
	@RequestMapping("/manager/services/stop")
	KqGisServiceRespEntity<String> stop(@RequestParam("name") String serviceName, URI specialUri);
	
	@RequestMapping("/manager/services/startClearCache")
	KqGisServiceRespEntity<JSONObject> startClearCache(@RequestParam String serviceName,
			@RequestParam(required=false,defaultValue="false") boolean clearRasterTile,
			@RequestParam(required=false,defaultValue="false") boolean clearMVTTile,
			@RequestParam(required=false,defaultValue="false") boolean clearDynamicTile, URI specialUri);
	
	@RequestMapping("/manager/services/stopClearCache")
	KqGisServiceRespEntity<JSONObject> stopClearCache(@RequestParam String serviceName, URI specialUri);
	
	// methodName is substituted into the path and selects the geometry operation. paramJsonObj
	// goes as an optional query parameter, unlike execGeoProcessingMethod, which posts its JSON as
	// the request body.
	@GetMapping("/rest/services/geometry/{methodName}")
	KqGisServiceRespEntity<JSONObject> execGeometryMethod(@PathVariable String methodName, @RequestParam(required = false) JSONObject paramJsonObj, URI specialUri);
	
	@GetMapping(value = "/rest/services/geometry/shpexport")
	KqGisServiceRespEntity<JSONObject> exportShp(@RequestParam String canary, @RequestParam String data, @RequestParam String geoSRS,URI specialUri);
	
	@PostMapping(value = "/rest/services/geoprocessing/proc")
	KqGisServiceRespEntity<JSONObject> execGeoProcessingMethod(@RequestBody JSONObject paramJsonObj, URI specialUri);
	
	// Distributed caching is started from a flattened parameter object, then stopped or polled by
	// servicename and tileType, the same pair in both later calls.
	@PostMapping("/manager/services/startdistributecache")
	KqGisServiceRespEntity<Boolean> startDistributeCache(@SpringQueryMap KqDistributecacheParams param,URI specialUri);
	
	@PostMapping("/manager/services/stopdistributecache")
	KqGisServiceRespEntity<Boolean> stopDistributeCache(@RequestParam String servicename, @RequestParam int tileType,URI specialUri );
	
	@GetMapping("/manager/services/querydistributecacheprogress")
	KqGisServiceRespEntity<String> getDistributeCacheStatus(@RequestParam String servicename, @RequestParam int tileType, URI specialUri);
	
	@GetMapping("/manager/services/taskmanager")
	KqGisServiceRespEntity<JSONArray> getTask(@RequestParam(name = "request-method-type") String requestMethodType,@RequestParam String interfacename, URI specialUri);

	// getMetadataByName, getMetadata and getCommonMetadata all hit getservicesmetadata. The last
	// two take no URI, so they always go to the client's own target, and getCommonMetadata fixes
	// isCommonService=true in the mapping itself.
	@GetMapping("/manager/getservicesmetadata")
	KqGisServiceRespEntity<List<ServiceMetadata>> getMetadataByName(@RequestParam String serviceName, URI specialUri);

	@GetMapping("/manager/getservicesmetadata")
	KqGisServiceRespEntity<List<ServiceMetadata>> getMetadata();
	
	@GetMapping("/manager/getservicesmetadata?isCommonService=true")
	KqGisServiceRespEntity<List<ServiceMetadata>> getCommonMetadata();

	// The service name is a path segment here, not a query parameter.
	@GetMapping("/rest/services/{serviceName}/map/getmetadata")
	KqGisServiceRespEntity<MapServiceMetadata> getMapMetadataByName(@PathVariable("serviceName") String serviceName, URI specialUri);

	@GetMapping("/manager/services/testConnectTileDatasource")
	KqGisServiceRespEntity<Boolean> testTileDatasourceConnect(@RequestParam String storageInfo, URI specialUri);

	@GetMapping("/manager/services/getTiledCatalogNames")
	KqGisServiceRespEntity<JSONArray> getTileCatalogName(@RequestParam String storageInfo, URI specialUri);

	// cacheMode is required; storageInfo and cachePath declare a default of the string false.
	@GetMapping("/manager/services/getcacheinfo")
	KqGisServiceRespEntity<JSONObject> getCacheInfo(@RequestParam String cacheMode, @RequestParam(defaultValue = "false") String storageInfo, @RequestParam(defaultValue = "false") String cachePath, URI specialUri);

	// Edits an existing service over GET. Every setting except serviceName is an optional boxed
	// value, so a caller can leave any of them null.
	@GetMapping("/manager/services/serviceedit")
	KqGisServiceRespEntity<JSONObject> editService(@RequestParam String serviceName, @RequestParam(required = false) Integer minLevel, @RequestParam(required = false) Integer maxLevel, @RequestParam(required = false) String tileFormat, @RequestParam(required = false) Integer epsg, @RequestParam(required = false) String wkt, URI specialUri);
}
