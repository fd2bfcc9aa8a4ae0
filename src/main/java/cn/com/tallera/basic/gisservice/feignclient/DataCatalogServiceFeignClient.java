/*
 * Implements dataset catalog operations by calling DataCatalogServiceFeign, unwrapping each reply
 * with getData and reshaping the JSON result into the model the interface returns. Connection,
 * workspace, dataset, feature, field and index calls always go to the Feign client's own target.
 * Upload, import and status accept an optional URI. Workspace creation, deletes, feature edits and
 * index edits discard the result and return true, so their only failure signal is the KqException
 * from getData.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IDataCatalogService;
import cn.com.tallera.basic.gisservice.feign.DataCatalogServiceFeign;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;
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

/**
 * Created only when Consul discovery is enabled, like the other clients here.
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class DataCatalogServiceFeignClient extends BaseFeignClient implements IDataCatalogService {

    @Autowired
    DataCatalogServiceFeign dataCatalogServiceFeign;

    @Override
    public boolean testConnect(String connInfo) {
        // getBooleanValue gives false when connected is absent or null, so a success reply without
        // the flag reads as not connected.
        return getData(dataCatalogServiceFeign.testConnect(connInfo)).getBooleanValue("connected");
    }

    @Override
    public boolean existWorkspace(String connInfo) {
        // Same reading for exist: a missing flag means false.
        return getData(dataCatalogServiceFeign.existWorkspace(connInfo)).getBooleanValue("exist");
    }

    @Override
    public boolean createWorkspace(String connInfo) {
        // The reply body is ignored; only a success code matters.
        getData(dataCatalogServiceFeign.createWorkspace(connInfo));
        return true;
    }

    @Override
    public Map<String, String> uploadData(MultipartFile file, String origSize, String chunkSize, String fileName, String chunks, String chunk, URI... specialUri) {
        // Chunk fields are passed through as strings without checks, and the reply's result is
        // returned as the map.
        return getData(dataCatalogServiceFeign.uploadData(file, origSize, chunkSize, fileName, chunks, chunk, getUri(specialUri)));
    }

    @Override
    public JSONObject importData(boolean isOverWrite, boolean isRename, boolean isCalcFeatureCount, String source, String target, URI... specialUri) {
        return getData(dataCatalogServiceFeign.importData(isOverWrite, isRename, isCalcFeatureCount, source, target, getUri(specialUri)));
    }

    @Override
    public JSONObject getStatus(String taskId, URI... specialUri) {
        return getData(dataCatalogServiceFeign.getStatus(taskId, getUri(specialUri)));
    }

    @Override
    public List<KqDataset> getDataset(String connInfo, String parentDatasetName, String geometryType, String datasetType, Boolean onlyPublish) {
        JSONObject result = getData(dataCatalogServiceFeign.getDataset(connInfo, parentDatasetName, geometryType, datasetType, onlyPublish));
        // Only the datasets array of the result is parsed; other keys are dropped.
        return KqDataset.parse(result.getJSONArray("datasets"));
    }

    @Override
    public KqDataset getDataset(String connInfo, String datasetName, String parentDatasetName) {
        JSONObject result = getData(dataCatalogServiceFeign.getDataset(connInfo, datasetName, parentDatasetName));
        // The single-dataset lookup takes the first datasetInfos entry and its datasetInfo object,
        // returning null when the array is missing or empty.
        JSONArray list = result.getJSONArray("datasetInfos");
        return CollUtil.isEmpty(list) ? null : KqDataset.parse(list.getJSONObject(0).getJSONObject("datasetInfo"));
    }

    @Override
    public String addDataset(KqDataSetVO kqDataSetVO) {
        JSONObject result = getData(dataCatalogServiceFeign.addDataset(kqDataSetVO));
        // The created name comes from the result's datasetName key, and is null if that key is
        // absent.
        return result.getString("datasetName");
    }

    @Override
    public boolean updateDataset(String datasetName, String parentDatasetName, String datasetType, String metainfo, String connInfo) {
        // Unlike the other edits, the boolean result from the server is returned rather than a
        // fixed true.
        return getData(dataCatalogServiceFeign.updateDataset(datasetName, parentDatasetName, datasetType, metainfo, connInfo));
    }

    @Override
    public boolean deleteDataset(String datasetName, String parentDatasetName, Boolean delParentDataset, String connInfo) {
        getData(dataCatalogServiceFeign.deleteDataset(datasetName, parentDatasetName, delParentDataset, connInfo));
        return true;
    }

    @Override
    public FeatureCollection getFeature(String connInfo, String datasetName, String parentDatasetName, Boolean returnContent, Integer fromIndex, Integer toIndex, String filter, Boolean hasGeometry, Boolean asyn) {
        JSONObject result = getData(dataCatalogServiceFeign.getFeature(connInfo, datasetName, parentDatasetName, returnContent, fromIndex, toIndex, filter, hasGeometry, asyn));
        // The result nests the collection, e.g.
        // {features:{type:'FeatureCollection',features:[...]}}. These two puts lift type and the
        // inner array to the top level so the result maps onto FeatureCollection. The type put
        // must run first, because the second put replaces the nested object it reads.
        result.put("type", result.getJSONObject("features").getString("type"));
        result.put("features", result.getJSONObject("features").get("features"));
        return result.toJavaObject(FeatureCollection.class);
    }

    @Override
    public boolean addFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
        getData(dataCatalogServiceFeign.addFeature(datasetName, parentDatasetName, features, connInfo));
        return true;
    }

    @Override
    public boolean updateFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
        getData(dataCatalogServiceFeign.updateFeature(datasetName, parentDatasetName, features, connInfo));
        return true;
    }

    @Override
    public boolean deleteFeature(String datasetName, String parentDatasetName, String ids, String connInfo) {
        getData(dataCatalogServiceFeign.deleteFeature(datasetName, parentDatasetName, ids, connInfo));
        return true;
    }

    @Override
    public List<FieldInfo> getFieldInfo(String connInfo, String datasetName, String parentDatasetName, List<String> fieldNames) {
        JSONObject result = getData(dataCatalogServiceFeign.getFieldInfo(connInfo, datasetName, parentDatasetName, fieldNames));
        // Only the fields array is parsed into FieldInfo entries.
        return FieldInfo.parse(result.getJSONArray("fields"));
    }

    @Override
    public FeatureIndex getIndex(String connInfo, String datasetName, String parentDatasetName) {
        JSONObject result = getData(dataCatalogServiceFeign.getIndex(connInfo, datasetName, parentDatasetName));
        // The whole result object maps directly onto FeatureIndex.
        return result.toJavaObject(FeatureIndex.class);
    }

    @Override
    public boolean addIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, String spatialIndexType, Boolean autoUpdateSpatialIndex) {
        // attributeIndex and spatialIndexType are passed as given, and success is the only
        // condition for returning true.
        getData(dataCatalogServiceFeign.addIndex(connInfo, datasetName, parentDatasetName, attributeIndex, spatialIndexType, autoUpdateSpatialIndex));
        return true;
    }

    @Override
    public boolean updateIndex(String connInfo, String datasetName, String parentDatasetName, Boolean rebuildSpatialIndex, Boolean autoUpdateSpatialIndex) {
        getData(dataCatalogServiceFeign.updateIndex(connInfo, datasetName, parentDatasetName, rebuildSpatialIndex, autoUpdateSpatialIndex));
        return true;
    }

    @Override
    public boolean deleteIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, Boolean dropSpatialIndex) {
        getData(dataCatalogServiceFeign.deleteIndex(connInfo, datasetName, parentDatasetName, attributeIndex, dropSpatialIndex));
        return true;
    }

}
