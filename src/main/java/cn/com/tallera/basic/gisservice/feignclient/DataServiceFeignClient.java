/*
 * Implements data-source and dataset operations of a named data service by forwarding to
 * DataServiceFeign and unwrapping the reply with getData. Beyond the non-success code check in
 * getData, two delete calls read a status from the result. deleteDatasource returns its
 * successResult flag, and deleteDataset throws when failedResult lists entries.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.basic.gisservice.feign.DataServiceFeign;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;
import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class DataServiceFeignClient extends BaseFeignClient implements IDataService {

    @Autowired
    DataServiceFeign dataServiceFeign;


    @Override
    public JSONArray getDatasource(String serviceName, URI... specialUri) {
        // Only the datasources array is returned; the URI picks the target as in the other
        // clients.
        return getData(dataServiceFeign.getDatasource(serviceName, getUri(specialUri))).getJSONArray("datasources");
    }

    @Override
    public JSONObject getDatasource(String serviceName, String datasourceName) {
        // This overload has no URI parameter, so it always uses the Feign client's own target, and
        // it returns the whole result object.
        return getData(dataServiceFeign.getDatasource(serviceName, datasourceName));
    }

    @Override
    public boolean addDatasource(String serviceName, String datasource, URI... specialUri) {
        getData(dataServiceFeign.addDatasource(serviceName, datasource, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean updateDatasource(String serviceName, KqDataServiceModifyDataSourceVO metainfo, URI... specialUri) {
        getData(dataServiceFeign.updateDatasource(serviceName, metainfo, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean deleteDatasource(String serviceName, KqDataServiceDelDataSourceVO kqDataServiceVO, URI... specialUri) {
        JSONObject result = getData(dataServiceFeign.deleteDatasource(serviceName, kqDataServiceVO, getUri(specialUri)));
        // A success reply can still return false here when successResult is absent or false.
        return result.getBooleanValue("successResult");
    }

    @Override
    public List<KqDataset> getDataset(String serviceName, String datasourceName, String parentDatasetName, Boolean onlyPublish, URI... specialUri) {
        JSONObject result = getData(dataServiceFeign.getDataset(serviceName, datasourceName, parentDatasetName, onlyPublish, getUri(specialUri)));
        return KqDataset.parse(result.getJSONArray("datasets"));
    }

    @Override
    public boolean deleteDataset(String serviceName, KqDataServiceDelDataSetVO dataServiceDelDataset, URI... specialUri) {
        JSONObject result = getData(dataServiceFeign.deleteDataset(serviceName, dataServiceDelDataset, getUri(specialUri)));
        // A success reply may still report partial failure. Any entry in failedResult, e.g. one
        // dataset that could not be removed, turns the call into a bad-request KqException
        // carrying the array's JSON text, while a missing or empty array means success.
        JSONArray failed = result.getJSONArray("failedResult");
        if (!CollUtil.isEmpty(failed)) {
            throw new KqException(KqRespCode.BAD_REQUEST, failed.toString());
        }
        return true;
    }

}
