/*
 * Supplies the Hystrix fallback for the gis-service Feign client. When a call fails, Hystrix
 * passes the cause to create, which turns it into a KqException and returns a client that makes no
 * remote call and answers at once with an ERROR response carrying that exception's message.
 * Nothing is shared between calls; each create builds a fresh anonymous client bound to one cause.
 * Callers therefore receive a failure as a normal response object, not an exception, and must
 * check the response code before reading the data, which is usually null.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqDistributecacheParams;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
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
import feign.hystrix.FallbackFactory;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered only when Feign and Hystrix are on the classpath and spring.cloud.consul.enabled is
 * exactly "true". The Feign interface carries the same conditions, and its fallbackFactory
 * attribute names this class.
 */
@Component
@ConditionalOnClass({ Feign.class, Hystrix.class })
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class GISServiceFallbackFactory implements FallbackFactory<GISServiceFeign> {
	// Receives the error that ended a client call; the object returned answers in place of the
	// remote service.
	@Override
	public GISServiceFeign create(Throwable throwable) {
		// A KqException cause is kept as is; any other throwable is wrapped with the BAD_REQUEST
		// code and its own message. Only getMessage is read below, so the code chosen here does
		// not reach the responses built by this fallback.
		KqException e = throwable instanceof KqException ? (KqException)throwable : new KqException(KqRespCode.BAD_REQUEST.getCode(),throwable.getMessage());
		
		// The anonymous client captures e, which must stay effectively final. Every override below
		// ignores its arguments, including specialUri, and performs no I/O.
		return new GISServiceFeign() {
			@Override
			public KqGisServiceRespEntity<List<KqServiceType>> getSupportedServiceType(
					URI specialUri) {
				// ERROR code, the cause's message and null data: the pattern most overrides here
				// follow.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<GISServiceDTO> get(String folderName,
					String serviceType, boolean needDetail, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<BaseServiceInfo> deployService(
					MultipartFile file, MultipartFile networkconfig,
					MultipartFile thumbfile, KqServiceDeployParams params,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<BaseServiceInfo> dynamicCreateService(
					JSONArray layers,String serviceType,
					String foldername, String servicename, String aliasname,
					String description, String tilepath, boolean isDefaultTheme,
					String owner, String scaleinfo, MultipartFile thumbfile,
					String srs, URI specialUri) {
				// Both dynamicCreateService overloads fail identically, so a caller cannot tell
				// from the response which form was attempted.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<BaseServiceInfo> dynamicCreateService(
					String servicename, String foldername, String servicetype,
					String cacheMode, String tileStorageInfo, String storageInfo,
					String cachePath, String minLevel, String maxLevel,
					String tileFormat, String epsg, String wkt, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> createThumb(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> deleteThumb(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> updateThumb(String serviceName,
					MultipartFile thumbfile, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> startCache(String name,
					Map<String, Object> map, URI specialUri) {
				// The cache parameter map is ignored here, so the response says nothing about
				// which settings were sent.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> stopCache(String name, int type,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> getCacheStatus(String serviceName,
					int type, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<BaseServiceInfo> getByName(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<BaseServiceInfo> getByName(String name,
					Boolean isCommonService, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<String> update(KqServicePropsParams props,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> delete(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> start(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<String> stop(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> startClearCache(String serviceName,
					boolean clearRasterTile, boolean clearMVTTile,
					boolean clearDynamicTile, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> stopClearCache(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<JSONObject> execGeometryMethod(String methodName,
					JSONObject paramJsonObj, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> exportShp(String canary, String data,
					String geoSRS, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> execGeoProcessingMethod(
					JSONObject paramJsonObj, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<Boolean> startDistributeCache(KqDistributecacheParams param,
					URI specialUri) {
				// Unlike most overrides, the Boolean data here is false rather than null, so a
				// caller that unboxes the data gets false instead of a NullPointerException.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),false);
			}

			@Override
			public KqGisServiceRespEntity<Boolean> stopDistributeCache(String servicename, int tileType,
					URI specialUri) {
				// Same false data as startDistributeCache, so callers that test either
				// distributed-cache command as a boolean read false on failure.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),false);
			}

			@Override
			public KqGisServiceRespEntity<String> getDistributeCacheStatus(String servicename, int tileType,
                    URI specialUri) {
                // Uses the two-argument makeResp, so the data value is whatever that overload
                // sets, not an explicit null.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage());
            }
			
			@Override
			public KqGisServiceRespEntity<JSONArray> getTask(String requestMethodType, String interfacename,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<List<ServiceMetadata>> getMetadataByName(String serviceName,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<List<ServiceMetadata>> getMetadata() {
				// getMetadata and getCommonMetadata take no specialUri, yet their fallback
				// response is built the same way as for the calls that do.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<List<ServiceMetadata>> getCommonMetadata() {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
			
			@Override
			public KqGisServiceRespEntity<MapServiceMetadata> getMapMetadataByName(
					String serviceName, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<Boolean> testTileDatasourceConnect(String storageInfo, URI specialUri) {
				// Although the data type is Boolean, this fallback sets null, not false as the
				// distributed-cache methods do, so callers must null-check before unboxing.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONArray> getTileCatalogName(String storageInfo,
					URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> getCacheInfo(String cacheMode, String storageInfo,
					String cachePath, URI specialUri) {
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}

			@Override
			public KqGisServiceRespEntity<JSONObject> editService(String serviceName,
					Integer minLevel, Integer maxLevel, String tileFormat,
					Integer epsg, String wkt, URI specialUri) {
				// editService fails like the rest: its level, format and projection arguments are
				// discarded, and the fallback changes nothing on the service side.
				return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR,e.getMessage(),null);
			}
		};
	}

}
