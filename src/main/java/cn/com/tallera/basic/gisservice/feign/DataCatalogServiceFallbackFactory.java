/*
 * Supplies the replacement DataCatalogServiceFeign used when a data catalog call fails, so callers
 * get an error response instead of an exception. create turns the cause into a KqException. Each
 * method of the returned anonymous client ignores its arguments and returns a
 * KqGisServiceRespCode.ERROR response with that exception's message. The factory is registered
 * under the same classpath and consul property conditions as the aggregation-service fallback
 * factory in this package.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.vo.KqDataSetVO;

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
 * 数据目录服务FALLBACK
 */
@Component
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
class DataCatalogServiceFallbackFactory implements FallbackFactory<DataCatalogServiceFeign> {

    // Receives the failure cause. The returned client closes over e, so the message it reports
    // belongs to this failure only.
    @Override
    public DataCatalogServiceFeign create(Throwable throwable) {

        // A KqException thrown by the call keeps its own code and message.
        KqException e;
        if (throwable instanceof KqException) {
            e = (KqException) throwable;
        } else {
            // Any other throwable is wrapped with KqRespCode.BAD_REQUEST and its original message,
            // which may be null.
            e = new KqException(KqRespCode.BAD_REQUEST.getCode(), throwable.getMessage());
        }

        // The data value depends on the return type: String results use the two-argument makeResp,
        // the Boolean result gets false, and every other type gets null. Callers should check the
        // code and not assume the data is non-null.
        return new DataCatalogServiceFeign() {
            // testConnect, existWorkspace and createWorkspace take only connInfo and no URI. The
            // upload, import and status methods below also accept specialUri, which is ignored
            // here as well.
            @Override
            public KqGisServiceRespEntity<JSONObject> testConnect(String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> existWorkspace(String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            // createWorkspace has a String result, so only the code and the message are set.
            @Override
            public KqGisServiceRespEntity<String> createWorkspace(String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage());
            }

            @Override
            public KqGisServiceRespEntity<Map<String, String>> uploadData(MultipartFile file, String origSize, String chunkSize, String fileName, String chunks, String chunk, URI specialUri) {
                // The file and its chunk fields (origSize, chunkSize, chunks, chunk) are dropped;
                // the error is returned for the chunk whose call failed.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> importData(boolean isOverWrite, boolean isRename, boolean isCalcFeatureCount, String source, String target, URI specialUri) {
                // The overwrite, rename and feature-count flags are ignored, and the data is null.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getStatus(String taskId, URI specialUri) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            // There are two getDataset overloads. This five-argument one takes geometry type,
            // dataset type and onlyPublish filters. The three-argument one below names a single
            // dataset. Both fall back the same way.
            @Override
            public KqGisServiceRespEntity<JSONObject> getDataset(String connInfo, String parentDatasetName, String geometryType, String datasetType, Boolean onlyPublish) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getDataset(String connInfo, String datasetName, String parentDatasetName) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> addDataset(KqDataSetVO kqDataSetVO) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Boolean> updateDataset(String datasetName, String parentDatasetName, String datasetType, String metainfo, String connInfo) {
                // updateDataset is the only method whose data is false rather than null, so a
                // Boolean check on the data reads as failure without a null test.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), false);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> deleteDataset(String datasetName, String parentDatasetName, Boolean delParentDataset, String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getFeature(String connInfo, String datasetName, String parentDatasetName, Boolean returnContent, Integer fromIndex, Integer toIndex, String filter, Boolean hasGeometry, Boolean asyn) {
                // The paging bounds (fromIndex, toIndex), filter, hasGeometry and asyn values are
                // ignored, and the response carries no features.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> addFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
                // addFeature, updateFeature and deleteFeature share the Object data type, and all
                // three return null data.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> updateFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> deleteFeature(String datasetName, String parentDatasetName, String ids, String connInfo) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getFieldInfo(String connInfo, String datasetName, String parentDatasetName, List<String> fieldNames) {
                // The fieldNames list is not read; the data is null whichever fields were
                // requested.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<JSONObject> getIndex(String connInfo, String datasetName, String parentDatasetName) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> addIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, String spatialIndexType, Boolean autoUpdateSpatialIndex) {
                // addIndex, updateIndex and deleteIndex likewise return null data, whatever
                // attribute or spatial index options were passed.
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> updateIndex(String connInfo, String datasetName, String parentDatasetName, Boolean rebuildSpatialIndex, Boolean autoUpdateSpatialIndex) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }

            @Override
            public KqGisServiceRespEntity<Object> deleteIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, Boolean dropSpatialIndex) {
                return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, e.getMessage(), null);
            }
        };
    }
}
