/*
 * Exposes data-catalog operations (connection and workspace checks, chunked upload, import jobs,
 * and dataset, feature, field and index management) without a network call: each method builds an
 * in-process MockHttpServletRequest for a REST-style path and hands it to RequestHandler. Every
 * method follows the same order. It creates the request with newRequest, fills in parameters or a
 * JSON body, calls requestHandler.invoke with the handler keys and a response from newResponse,
 * and then reads fields from the returned JSON. The injected handler is the only shared state, and
 * no reply is kept between calls.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IDataCatalogService;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring creates this bean only when spring.cloud.consul.enabled is set to false; if the property
 * is absent or true, no bean of this class exists.
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class DataCatalogServiceImpl extends BaseServiceImpl implements IDataCatalogService {
    /**
     * Every method passes its built request here, and the string keys it passes (such as datastore
     * and testConnect) match the last segments of that request's path.
     */
    @Autowired
    RequestHandler requestHandler;

    @Override
    public boolean testConnect(String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/datastore/testConnect");
        request.setParameter("connInfo", connInfo);
        JSONObject result = requestHandler.invoke(request, "datastore", "testConnect", request, newResponse(request));
        // getBooleanValue yields false when connected is missing or null, so an incomplete reply
        // reads as a failed connection, not an exception.
        return result.getBooleanValue("connected");
    }

    @Override
    public boolean existWorkspace(String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/datastore/existWorkspace");
        request.setParameter("connInfo", connInfo);
        JSONObject result = requestHandler.invoke(request, "datastore", "existWorkspace", request, newResponse(request));
        // As in testConnect, a reply without the exist key counts as false.
        return result.getBooleanValue("exist");
    }

    @Override
    public boolean createWorkspace(String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/datastore/createWorkspace");
        request.setParameter("connInfo", connInfo);
        // The reply is discarded and true is returned whenever invoke returns normally, so a
        // failure can only reach the caller as an exception from invoke.
        requestHandler.invoke(request, "datastore", "createWorkspace", request, newResponse(request));
        return true;
    }

    @Override
    public Map<String, String> uploadData(MultipartFile file, String origSize, String chunkSize, String fileName, String chunks, String chunk, URI... specialUri) {
        // The upload is a POST with the file attached, and the size and chunk values stay strings
        // so they can be set as request parameters unchanged.
        MockHttpServletRequest request = newRequest("/rest/services/file/fileUpload", HttpMethod.POST.name());
        // The incoming MultipartFile is wrapped once, and the same BytesMultipartFile object is
        // both attached to the request and passed to invoke.
        BytesMultipartFile bytesFile = new BytesMultipartFile(file);
        addFile(request, bytesFile);
        request.setParameter("origSize", origSize);
        request.setParameter("chunkSize", chunkSize);
        request.setParameter("fileName", fileName);
        request.setParameter("chunks", chunks);
        request.setParameter("chunk", chunk);
        // This invoke overload takes the file and the five size and chunk strings directly, not
        // handler keys plus a request and response, and its map is returned unchanged.
        return requestHandler.invoke(request, bytesFile, origSize, chunkSize, fileName, chunks, chunk);
    }

    @Override
    public JSONObject importData(boolean isOverWrite, boolean isRename, boolean isCalcFeatureCount, String source, String target, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/rest/services/datastore/startimport");
        // The booleans are sent as their text form, true or false, because request parameters are
        // strings.
        request.setParameter("isOverWrite", String.valueOf(isOverWrite));
        request.setParameter("isRename", String.valueOf(isRename));
        request.setParameter("isCalcFeatureCount", String.valueOf(isCalcFeatureCount));
        request.setParameter("source", source);
        request.setParameter("target", target);
        // The handler's JSON reply is passed back unchanged, with no field checked here.
        return requestHandler.invoke(request, "datastore", "startimport", request, newResponse(request));
    }

    @Override
    public JSONObject getStatus(String taskId, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/rest/services/datastore/getStatus");
        request.setParameter("taskId", taskId);
        return requestHandler.invoke(request, "datastore", "getStatus", request, newResponse(request));
    }

    @Override
    public List<KqDataset> getDataset(String connInfo, String parentDatasetName, String geometryType, String datasetType, Boolean onlyPublish) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/datasetList");
        request.setParameter("connInfo", connInfo);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("geometryType", geometryType);
        request.setParameter("datasetType", datasetType);
        // onlyPublish is a nullable Boolean, so it goes through setParam together with false,
        // unlike the string parameters, which use setParameter.
        setParam(request, "onlyPublish", onlyPublish, false);
        JSONObject result = requestHandler.invoke(request, "commondata", "datasetList", request, newResponse(request));
        // KqDataset.parse turns the datasets array of the reply into model objects.
        return KqDataset.parse(result.getJSONArray("datasets"));
    }

    @Override
    public KqDataset getDataset(String connInfo, String datasetName, String parentDatasetName) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/datasetInfo");
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        JSONObject result = requestHandler.invoke(request, "commondata", "datasetInfo", request, newResponse(request));
        JSONArray list = result.getJSONArray("datasetInfos");
        // CollUtil.isEmpty is true for a missing or an empty datasetInfos array, so the method
        // returns null when nothing matches. Otherwise only the first entry is used, and its
        // nested datasetInfo object is parsed; for example, {datasetInfos:[{datasetInfo:{...}}]}
        // yields one KqDataset.
        return CollUtil.isEmpty(list) ? null : KqDataset.parse(list.getJSONObject(0).getJSONObject("datasetInfo"));
    }

    @Override
    public String addDataset(KqDataSetVO dataset) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/dataset", HttpMethod.POST.name());
        // The whole VO goes to setParam, and the request it returns is marked as carrying a JSON
        // body, unlike the form-style parameters of the read calls.
        setParam(request, dataset).addHeader("Content-Type", "application/json");
        JSONObject result = requestHandler.invoke(request, "commondata", "dataset", request, newResponse(request));
        // The reply's datasetName field is returned, or null if the reply has no such field.
        return result.getString("datasetName");
    }

    @Override
    public boolean updateDataset(String datasetName, String parentDatasetName, String datasetType, String metainfo, String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/dataset", HttpMethod.PUT.name());
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("datasetType", datasetType);
        request.setParameter("metainfo", metainfo);
        request.setParameter("connInfo", connInfo);
        // Unlike the other write operations here, this returns the handler's result itself,
        // unboxed to boolean, so a null result would throw NullPointerException.
        return requestHandler.invoke(request, "commondata", "dataset", request, newResponse(request));
    }

    @Override
    public boolean deleteDataset(String datasetName, String parentDatasetName, Boolean delParentDataset, String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/dataset", HttpMethod.DELETE.name());
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        // String.valueOf sends a null delParentDataset as the text null instead of leaving the
        // parameter out.
        request.setParameter("delParentDataset", String.valueOf(delParentDataset));
        request.setParameter("connInfo", connInfo);
        requestHandler.invoke(request, "commondata", "dataset", request, newResponse(request));
        return true;
    }

    @Override
    public FeatureCollection getFeature(String connInfo, String datasetName, String parentDatasetName, Boolean returnContent, Integer fromIndex, Integer toIndex, String filter, Boolean hasGeometry, Boolean asyn) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/featureQuery");
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        setParam(request, "returnContent", returnContent, false);
        // setParam is given 0 and 19 alongside fromIndex and toIndex, and false alongside the
        // other nullable flags of this query.
        setParam(request, "fromIndex", fromIndex, 0);
        setParam(request, "toIndex", toIndex, 19);
        request.setParameter("filter", filter);
        setParam(request, "hasGeometry", hasGeometry, false);
        setParam(request, "asyn", asyn, false);
        JSONObject result = requestHandler.invoke(request, "commondata", "featureQuery", request, newResponse(request));
        // The reply nests a second object under features. Its type must be copied up first,
        // because the next line replaces features with the inner list, after which the nested
        // object is no longer reachable. Example: {features:{type:FeatureCollection,
        // features:[f1,f2]}} becomes {type:FeatureCollection, features:[f1,f2]}. If the reply has
        // no features object, getJSONObject returns null and this line throws
        // NullPointerException.
        result.put("type", result.getJSONObject("features").getString("type"));
        result.put("features", result.getJSONObject("features").get("features"));
        // Once flattened, the top-level fields are bound to FeatureCollection by fastjson.
        return result.toJavaObject(FeatureCollection.class);
    }

    @Override
    public boolean addFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/featureoperate", HttpMethod.POST.name());
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("connInfo", connInfo);
        // features must be the text of a single JSON object; the parsed object, not the string,
        // goes to setParam as the JSON body.
        JSONObject json = JSON.parseObject(features);
        setParam(request, json).addHeader("Content-Type", "application/json");
        requestHandler.invoke(request, "commondata", "featureoperate", request, newResponse(request));
        return true;
    }

    @Override
    public boolean updateFeature(String datasetName, String parentDatasetName, String features, String connInfo) {
        // The request matches addFeature's except that it uses PUT on the same path, so the HTTP
        // method is the only difference between the two.
        MockHttpServletRequest request = newRequest("/rest/services/commondata/featureoperate", HttpMethod.PUT.name());
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("connInfo", connInfo);
        JSONObject json = JSON.parseObject(features);
        setParam(request, json).addHeader("Content-Type", "application/json");
        requestHandler.invoke(request, "commondata", "featureoperate", request, newResponse(request));
        return true;
    }

    @Override
    public boolean deleteFeature(String datasetName, String parentDatasetName, String ids, String connInfo) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/featureoperate", HttpMethod.DELETE.name());
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("connInfo", connInfo);
        // ids is sent as one string parameter and is not split or parsed here.
        request.setParameter("ids", ids);
        requestHandler.invoke(request, "commondata", "featureoperate", request, newResponse(request));
        return true;
    }

    @Override
    public List<FieldInfo> getFieldInfo(String connInfo, String datasetName, String parentDatasetName, List<String> fieldNames) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/fieldinfo");
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        JSONObject result = requestHandler.invoke(request, "commondata", "fieldinfo", request, newResponse(request));
        // FieldInfo.parse builds the list from the fields array of the reply.
        return FieldInfo.parse(result.getJSONArray("fields"));
    }

    @Override
    public FeatureIndex getIndex(String connInfo, String datasetName, String parentDatasetName) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/indexInfo");
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        JSONObject result = requestHandler.invoke(request, "commondata", "indexInfo", request, newResponse(request));
        // The whole reply, not a nested key, is bound to FeatureIndex.
        return result.toJavaObject(FeatureIndex.class);
    }

    @Override
    public boolean addIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, String spatialIndexType, Boolean autoUpdateSpatialIndex) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/index", HttpMethod.POST.name());
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("attributeIndex", attributeIndex);
        request.setParameter("spatialIndexType", spatialIndexType);
        // autoUpdateSpatialIndex is paired with true here and in updateIndex, while most other
        // nullable flags in this class are paired with false.
        setParam(request, "autoUpdateSpatialIndex", autoUpdateSpatialIndex, true);
        requestHandler.invoke(request, "commondata", "index", request, newResponse(request));
        return true;
    }

    @Override
    public boolean updateIndex(String connInfo, String datasetName, String parentDatasetName, Boolean rebuildSpatialIndex, Boolean autoUpdateSpatialIndex) {
        MockHttpServletRequest request = newRequest("/rest/services/commondata/index", HttpMethod.PUT.name());
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        // As in addIndex, rebuildSpatialIndex is paired with false and autoUpdateSpatialIndex with
        // true.
        setParam(request, "rebuildSpatialIndex", rebuildSpatialIndex, false);
        setParam(request, "autoUpdateSpatialIndex", autoUpdateSpatialIndex, true);
        requestHandler.invoke(request, "commondata", "index", request, newResponse(request));
        return true;
    }

    @Override
    public boolean deleteIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, Boolean dropSpatialIndex) {
        // Adding, updating and deleting an index share the /index path and differ only by POST,
        // PUT and DELETE.
        MockHttpServletRequest request = newRequest("/rest/services/commondata/index", HttpMethod.DELETE.name());
        request.setParameter("connInfo", connInfo);
        request.setParameter("datasetName", datasetName);
        request.setParameter("parentDatasetName", parentDatasetName);
        request.setParameter("attributeIndex", attributeIndex);
        setParam(request, "dropSpatialIndex", dropSpatialIndex, false);
        requestHandler.invoke(request, "commondata", "index", request, newResponse(request));
        return true;
    }

}
