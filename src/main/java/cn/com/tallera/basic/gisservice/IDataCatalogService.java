/*
 * Declares catalog operations against a data store: connection and workspace checks, dataset and
 * feature create, read, update and delete, field lookups, and attribute and spatial index
 * management, plus an upload that carries chunk and chunks values, an import and a task status
 * query. Only uploadData, importData and getStatus take URI varargs; every other method names its
 * store through a connInfo string.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.kqgis.dto.FeatureCollection;
import cn.com.tallera.common.model.kqgis.dto.FeatureIndex;
import cn.com.tallera.common.model.kqgis.dto.FieldInfo;
import cn.com.tallera.common.model.vo.KqDataSetVO;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IDataCatalogService {
    boolean testConnect(String connInfo);

    boolean existWorkspace(String connInfo);

    boolean createWorkspace(String connInfo);

    /**
     * Sizes, the chunk index and the chunk count are all passed as Strings rather than numbers.
     */
    Map<String, String> uploadData(MultipartFile file, String origSize, String chunkSize, String fileName, String chunks, String chunk, URI... specialUri);

    JSONObject importData(boolean isOverWrite, boolean isRename, boolean isCalcFeatureCount, String source, String target, URI... specialUri);

    JSONObject getStatus(String taskId, URI... specialUri);

    /**
     * This overload returns a list filtered by parent, geometry type and dataset type, and its
     * boxed onlyPublish may be null; the next overload returns a single dataset by name.
     */
    List<KqDataset> getDataset(String connInfo, String parentDatasetName, String geometryType, String datasetType, Boolean onlyPublish);

    KqDataset getDataset(String connInfo, String datasetName, String parentDatasetName);

    String addDataset(KqDataSetVO kqDataSetVO);

    /**
     * Here and in deleteDataset, addFeature, updateFeature and deleteFeature, connInfo comes last,
     * while the getters and index methods take it first; because most parameters are Strings, a
     * swapped argument order still compiles.
     */
    boolean updateDataset(String datasetName, String parentDatasetName, String datasetType, String metainfo, String connInfo);

    boolean deleteDataset(String datasetName, String parentDatasetName, Boolean delParentDataset, String connInfo);

    /**
     * The paging bounds and the flags are boxed types, so null can be passed for any of them.
     */
    FeatureCollection getFeature(String connInfo, String datasetName, String parentDatasetName, Boolean returnContent, Integer fromIndex, Integer toIndex, String filter, Boolean hasGeometry, Boolean asyn);

    boolean addFeature(String datasetName, String parentDatasetName, String features, String connInfo);

    boolean updateFeature(String datasetName, String parentDatasetName, String features, String connInfo);

    /**
     * The feature ids arrive as one String rather than as a list.
     */
    boolean deleteFeature(String datasetName, String parentDatasetName, String ids, String connInfo);

    List<FieldInfo> getFieldInfo(String connInfo, String datasetName, String parentDatasetName, List<String> fieldNames);

    FeatureIndex getIndex(String connInfo, String datasetName, String parentDatasetName);

    boolean addIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, String spatialIndexType, Boolean autoUpdateSpatialIndex);

    boolean updateIndex(String connInfo, String datasetName, String parentDatasetName, Boolean rebuildSpatialIndex, Boolean autoUpdateSpatialIndex);

    boolean deleteIndex(String connInfo, String datasetName, String parentDatasetName, String attributeIndex, Boolean dropSpatialIndex);
}
