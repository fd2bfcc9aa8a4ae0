/*
 * Declares an HTTP client for the catalog endpoints of the service registered as gis-service. It
 * can test a data source connection, check for and create workspaces, upload a file in chunks,
 * start an import and read a task's status. It also lists, reads and edits datasets, queries and
 * edits features, reads field info, and reads, creates, changes and deletes indexes. Spring Cloud
 * OpenFeign builds the implementation from the annotations and decodes each reply into
 * KqGisServiceRespEntity. uploadData, importData and getStatus take an unannotated URI, which
 * Feign uses as the base address of that request in place of the one resolved from the service
 * name.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.vo.KqDataSetVO;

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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * The path prefix is the KQGIS_CTX_PATH property, or /kqgis when it is unset. contextId keeps this
 * client's beans apart from the other clients that share the gis-service name, and
 * DataCatalogServiceFallbackFactory is named as the source of failure replies. Parameters marked
 * required = false may be null. addDataset sends the fields of KqDataSetVO as query parameters on
 * a POST rather than as a body. addFeature and updateFeature send features as a multipart part,
 * while deleteFeature sends it as a query parameter. getIndex reads with POST, and the two
 * getDataset overloads map to datasetList and datasetInfo.
 */
@FeignClient(contextId = "DataCatalogServiceFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = DataCatalogServiceFallbackFactory.class)
@ConditionalOnClass(
        {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface DataCatalogServiceFeign {

    /**
     * 测试连接
     *
     * @param datasourceName
     * @return
     */
    @GetMapping("/rest/services/datastore/testConnect")
    KqGisServiceRespEntity<JSONObject> testConnect(@RequestParam String datasourceName);


    /**
     * 目录是否存在
     *
     * @param workspace
     * @return
     */
    @GetMapping("/rest/services/datastore/existWorkspace")
    KqGisServiceRespEntity<JSONObject> existWorkspace(@RequestParam String workspace);

    /**
     * 创建目录
     *
     * @param workspace
     * @return
     */
    @GetMapping("/rest/services/datastore/createWorkspace")
    KqGisServiceRespEntity<String> createWorkspace(@RequestParam String workspace);

    /**
     * 上传数据
     *
     * @param file
     * @param origSize
     * @param chunkSize
     * @param fileName
     * @param chunks
     * @param chunk
     * @param specialUri
     * @return
     */
    @PostMapping(value = "/rest/services/file/fileUpload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    KqGisServiceRespEntity<Map<String, String>> uploadData(@RequestPart(value = "file") MultipartFile file,
                                                           @RequestParam String origSize,
                                                           @RequestParam String chunkSize,
                                                           @RequestParam String fileName,
                                                           @RequestParam String chunks,
                                                           @RequestParam String chunk,
                                                           URI specialUri);


    /**
     * 导入数据
     *
     * @param overwrite
     * @param createIndex
     * @param onlyPublish
     * @param workspace
     * @param datasourceName
     * @param specialUri
     * @return
     */
    @GetMapping("/rest/services/datastore/startimport")
    KqGisServiceRespEntity<JSONObject> importData(@RequestParam boolean overwrite,
                                                  @RequestParam boolean createIndex,
                                                  @RequestParam boolean onlyPublish,
                                                  @RequestParam String workspace,
                                                  @RequestParam String datasourceName,
                                                  URI specialUri);

    /**
     * 获取状态
     *
     * @param taskId
     * @param specialUri
     * @return
     */
    @GetMapping("/rest/services/datastore/getStatus")
    KqGisServiceRespEntity<JSONObject> getStatus(@RequestParam String taskId, URI specialUri);


    /**
     * 列出数据集
     *
     * @param datasourceName
     * @param parentDatasetName
     * @param datasetName
     * @param datasetType
     * @param onlyPublish
     * @return
     */
    @GetMapping("/rest/services/commondata/datasetList")
    KqGisServiceRespEntity<JSONObject> getDataset(@RequestParam String datasourceName,
                                                  @RequestParam(required = false) String parentDatasetName,
                                                  @RequestParam(required = false) String datasetName,
                                                  @RequestParam(required = false) String datasetType,
                                                  @RequestParam(defaultValue = "false") Boolean onlyPublish);

    /**
     * 获取数据集
     *
     * @param datasourceName
     * @param datasetName
     * @param datasetType
     * @return
     */
    @GetMapping("/rest/services/commondata/datasetInfo")
    KqGisServiceRespEntity<JSONObject> getDataset(@RequestParam String datasourceName,
                                                  @RequestParam String datasetName,
                                                  @RequestParam(required = false) String datasetType);

    /**
     * 添加数据集
     *
     * @param datasetVO
     * @return
     */
    @PostMapping("/rest/services/commondata/dataset")
    KqGisServiceRespEntity<JSONObject> addDataset(@SpringQueryMap KqDataSetVO datasetVO);

    /**
     * 更新数据集
     *
     * @param datasourceName
     * @param parentDatasetName
     * @param datasetName
     * @param newDatsetName
     * @param datasetInfo
     * @return
     */
    @PutMapping("/rest/services/commondata/dataset")
    KqGisServiceRespEntity<Boolean>  updateDataset(@RequestParam String datasourceName,
                                                   @RequestParam(required = false) String parentDatasetName,
                                                   @RequestParam String datasetName,
                                                   @RequestParam String newDatsetName,
                                                   @RequestParam String datasetInfo);

    /**
     * 删除数据集
     *
     * @param datasourceName
     * @param parentDatasetName
     * @param includeChildren
     * @param datasetName
     * @return
     */
    @DeleteMapping("/rest/services/commondata/dataset")
    KqGisServiceRespEntity<JSONObject> deleteDataset(@RequestParam String datasourceName,
                                                     @RequestParam(required = false) String parentDatasetName,
                                                     @RequestParam Boolean includeChildren,
                                                     @RequestParam String datasetName);


    /**
     * 查询数据
     *
     * @param datasourceName
     * @param datasetName
     * @param whereClause
     * @param returnCount
     * @param startIndex
     * @param pageSize
     * @param orderBy
     * @param returnGeometry
     * @param onlyPublish
     * @return
     */
    @GetMapping("/rest/services/commondata/featureQuery")
    KqGisServiceRespEntity<JSONObject>  getFeature(@RequestParam String datasourceName,
                                                   @RequestParam String datasetName,
                                                   @RequestParam(required = false) String whereClause,
                                                   @RequestParam(required = false) Boolean returnCount,
                                                   @RequestParam(defaultValue = "0")Integer startIndex,
                                                   @RequestParam(defaultValue = "19")Integer pageSize,
                                                   @RequestParam(required = false) String orderBy,
                                                   @RequestParam(defaultValue = "false")Boolean returnGeometry,
                                                   @RequestParam(defaultValue = "false")Boolean onlyPublish);

    /**
     * 添加要素
     *
     * @param datasourceName
     * @param datasetName
     * @param features
     * @param operator
     * @return
     */
    @PostMapping(value = "/rest/services/commondata/featureoperate", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    KqGisServiceRespEntity<Object> addFeature(@RequestParam String datasourceName,
                                              @RequestParam(required = false) String datasetName,
                                              @RequestPart String features,
                                              @RequestParam String operator);

    /**
     * 更新要素
     *
     * @param datasourceName
     * @param datasetName
     * @param features
     * @param operator
     * @return
     */
    @PutMapping(value = "/rest/services/commondata/featureoperate", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    KqGisServiceRespEntity<Object> updateFeature(@RequestParam String datasourceName,
                                                 @RequestParam(required = false) String datasetName,
                                                 @RequestPart String features,
                                                 @RequestParam String operator);

    /**
     * 删除要素
     *
     * @param datasourceName
     * @param datasetName
     * @param features
     * @param operator
     * @return
     */
    @DeleteMapping(value = "/rest/services/commondata/featureoperate")
    KqGisServiceRespEntity<Object> deleteFeature(@RequestParam String datasourceName,
                                                 @RequestParam(required = false) String datasetName,
                                                 @RequestParam String features,
                                                 @RequestParam String operator);


    /**
     * 获取属性
     *
     * @param datasourceName
     * @param datasetName
     * @param format
     * @param fieldName
     * @return
     */
    @GetMapping("/rest/services/commondata/fieldinfo")
    KqGisServiceRespEntity<JSONObject> getFieldInfo(@RequestParam String datasourceName,
                                                    @RequestParam String datasetName,
                                                    @RequestParam(required = false) String format,
                                                    @RequestParam(required = false) List<String> fieldName);


    /**
     * 获取索引
     *
     * @param datasourceName
     * @param datasetName
     * @param indexName
     * @return
     */
    @PostMapping("/rest/services/commondata/indexInfo")
    KqGisServiceRespEntity<JSONObject> getIndex(@RequestParam String datasourceName,
                                                @RequestParam String datasetName,
                                                @RequestParam(required = false) String indexName);

    /**
     * 创建索引
     *
     * @param datasourceName
     * @param datasetName
     * @param indexName
     * @param fieldName
     * @param indexType
     * @param isUniqueValue
     * @return
     */
    @PostMapping("/rest/services/commondata/index")
    KqGisServiceRespEntity<Object> addIndex(@RequestParam String datasourceName,
                                            @RequestParam String datasetName,
                                            @RequestParam(required = false) String indexName,
                                            @RequestParam(required = false) String fieldName,
                                            @RequestParam(required = false) String indexType,
                                            @RequestParam(required = false) Boolean isUniqueValue);

    /**
     * 修改索引
     *
     * @param datasourceName
     * @param datasetName
     * @param type
     * @param checkValue
     * @param checkValue1
     * @return
     */
    @PutMapping("/rest/services/commondata/index")
    KqGisServiceRespEntity<Object> updateIndex(@RequestParam String datasourceName,
                                               @RequestParam String datasetName,
                                               @RequestParam(required = false) String type,
                                               @RequestParam(required = false) Boolean checkValue,
                                               @RequestParam(required = false) Boolean checkValue1);

    /**
     * 删除索引
     *
     * @param datasourceName
     * @param datasetName
     * @param indexName
     * @param fieldName
     * @param isUniqueValue
     * @return
     */
    @DeleteMapping("/rest/services/commondata/index")
    KqGisServiceRespEntity<Object> deleteIndex(@RequestParam String datasourceName,
                                               @RequestParam String datasetName,
                                               @RequestParam(required = false) String indexName,
                                               @RequestParam(required = false) String fieldName,
                                               @RequestParam(required = false) Boolean isUniqueValue);
}
