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
    boolean testConnect(String workspace);

    boolean existWorkspace(String workspace);

    boolean createWorkspace(String workspace);

    Map<String, String> uploadData(MultipartFile file, String workspace, String dataset, String dataFormat, String fileName, String chunkName, URI... kqIPURI);

    JSONObject importData(boolean async, boolean validation, boolean moveFile, String workspace, String fileName, URI... kqIPURI);

    JSONObject getStatus(String uuid, URI... kqIPURI);

    List<KqDataset> getDataset(String workspace, String sourceType, String dataType, String searchLike, Boolean showHidden);

    KqDataset getDataset(String workspace, String datasetId, String datasetType);

    String addDataset(KqDataSetVO kqDataSetVO);

    boolean updateDataset(String workspace, String datasetId, String datasetType, String alias, String category);

    boolean deleteDataset(String workspace, String datasetId, Boolean deleteConfig, String forceDelete);

    FeatureCollection getFeature(String workspace, String tablename, String filter, Boolean isPartitioned, Integer offset, Integer limit, String partitions, Boolean distinct, Boolean fuzzyMatch);

    boolean addFeature(String workspace, String tablename, String body, String partitions);

    boolean updateFeature(String workspace, String tablename, String body, String partitions);

    boolean deleteFeature(String workspace, String tablename, String filter, String partitions);

    List<FieldInfo> getFieldInfo(String workspace, String tablename, String filter, List<String> fields);

    FeatureIndex getIndex(String workspace, String tablename, String index);

    boolean addIndex(String workspace, String tablename, String index, String fields, String type, Boolean global);

    boolean updateIndex(String workspace, String tablename, String index, Boolean updateGlobal, Boolean updateIndexType);

    boolean deleteIndex(String workspace, String tablename, String index, String indexType, Boolean updateGlobal);
}
