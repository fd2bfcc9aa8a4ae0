/*
 * Declares an HTTP client for per-service data operations on gis-service: listing, reading,
 * adding, updating and deleting data sources, and listing and deleting datasets. Each path carries
 * the target as the {serviceName} variable, so one client reaches any named service. Spring Cloud
 * OpenFeign builds the requests and decodes the replies into KqGisServiceRespEntity, and
 * DataServiceFallbackFactory answers when a call fails. Reads use GET except datasourceinfo, which
 * uses POST; writes use POST except deleteDataset, which uses DELETE.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;

import com.alibaba.fastjson.JSONObject;
import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.net.URI;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base path is KQGIS_CTX_PATH, or /kqgis when it is unset, and contextId separates this client
 * from others sharing the gis-service name. An unannotated URI argument makes Feign send that call
 * to the given base address instead of one resolved by name. The datasourceinfo overload of
 * getDatasource has no URI argument, so it always goes by name. updateDatasource and
 * deleteDatasource post a body built from their VO, and deleteDataset sends its VO as the body of
 * a DELETE. parentdatasetname may be null.
 */
@FeignClient(contextId = "DataServiceFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = DataServiceFallbackFactory.class)
@ConditionalOnClass(
    {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface DataServiceFeign {

    /**
     * 获取数据源
     * @param serviceName
     * @param specialUri
     * @return
     */
    @GetMapping("/rest/services/{serviceName}/data/datasourceList")
    KqGisServiceRespEntity<JSONObject> getDatasource(@PathVariable("serviceName") String serviceName, URI specialUri);

    /**
     * 获取数据源
     * @param serviceName
     * @param datasourceName
     * @return
     */
    @PostMapping("/rest/services/{serviceName}/data/datasourceinfo")
    KqGisServiceRespEntity<JSONObject> getDatasource(@PathVariable("serviceName") String serviceName, 
                                                    @RequestParam String datasourceName);


    /**
     * 添加数据源
     * @param serviceName
     * @param datasource
     * @param specialUri
     * @return
     */
    @PostMapping("/rest/services/{serviceName}/data/adddatasource")
    KqGisServiceRespEntity<JSONObject> addDatasource(@PathVariable("serviceName") String serviceName,
                                                     @RequestParam String datasource,
                                                     URI specialUri);
    
    /**
     * 更新数据源
     * @param serviceName
     * @param metainfo
     * @param specialUri
     * @return
     */
    @PostMapping("/rest/services/{serviceName}/data/modifyDatasourceInfo")
    KqGisServiceRespEntity<JSONObject> updateDatasource(@PathVariable("serviceName") String serviceName,
                                                        @RequestBody KqDataServiceModifyDataSourceVO metainfo,
                                                        URI specialUri);

    /**
     * 删除数据源
     * 
     * @param serviceName
     * @param delDataSourceVO
     * @param specialUri
     * @return
     */
    @PostMapping("/rest/services/{serviceName}/data/deletedatasource")
    KqGisServiceRespEntity<JSONObject> deleteDatasource(@PathVariable("serviceName") String serviceName,
                                                        @RequestBody KqDataServiceDelDataSourceVO delDataSourceVO,
                                                        URI specialUri);

    /**
     * 获取数据集
     * @param serviceName
     * @param datasourceName
     * @param parentdatasetname
     * @param onlyPublish
     * @param specialUri
     * @return
     */
    @GetMapping("/rest/services/{serviceName}/data/datasetList")
    KqGisServiceRespEntity<JSONObject> getDataset(@PathVariable("serviceName") String serviceName, 
                                                       @RequestParam String datasourceName,
                                                       @RequestParam(required = false) String parentdatasetname,
                                                       @RequestParam(defaultValue = "false") Boolean onlyPublish,
                                                       URI specialUri);

    /**
     * 删除数据集
     * @param serviceName
     * @param datasetDTO
     * @param specialUri
     * @return
     */
    @DeleteMapping("/rest/services/{serviceName}/data/dataset")
    KqGisServiceRespEntity<JSONObject> deleteDataset(@PathVariable("serviceName") String serviceName,
                                                     @RequestBody KqDataServiceDelDataSetVO datasetDTO,
                                                     URI specialUri);

}
