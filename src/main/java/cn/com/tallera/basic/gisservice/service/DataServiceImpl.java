/*
 * Wraps the per-service data endpoints (datasource list, info, add, modify and delete, and dataset
 * list and delete) for one named service. Each method puts serviceName into a path template,
 * builds a MockHttpServletRequest, and calls requestHandler.invoke with data, the service name and
 * the endpoint name before reading the reply. Datasources are given either as form parameters or
 * as VO objects sent as JSON bodies. Of these methods, only deleteDataset inspects the reply for
 * failures.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IDataService;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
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

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean only when spring.cloud.consul.enabled equals false; if the property
 * is absent or true, the class is skipped.
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class DataServiceImpl extends BaseServiceImpl implements IDataService {
    @Autowired
    RequestHandler requestHandler;

    @Override
    public JSONArray getDatasource(String serviceName, URI... specialUri) {
        // format puts the service name into the {serviceName} slot, so a service called demo gives
        // /rest/services/demo/data/datasourceList.
        String uri = format("/rest/services/{serviceName}/data/datasourceList", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri);
        // The handler keys here are three, data, the service name and the endpoint, where the
        // catalog calls pass two.
        JSONObject result = requestHandler.invoke(request, "data", serviceName, "datasourceList", request, newResponse(request));
        // The datasources array is returned, or null if the reply lacks it.
        return result.getJSONArray("datasources");
    }

    @Override
    public JSONObject getDatasource(String serviceName, String datasourceName) {
        String uri = format("/rest/services/{serviceName}/data/datasourceinfo", "serviceName", serviceName);
        // The info lookup is sent as POST with datasourceName as a form parameter, and the whole
        // reply is returned.
        MockHttpServletRequest request = newRequest(uri, HttpMethod.POST.name());
        request.setParameter("datasourceName", datasourceName);
        return requestHandler.invoke(request, "data", serviceName, "datasourceinfo", request, newResponse(request));
    }

    @Override
    public boolean addDatasource(String serviceName, String datasource, URI... specialUri) {
        String uri = format("/rest/services/{serviceName}/data/adddatasource", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri, HttpMethod.POST.name());
        // datasource is a single string sent as one parameter without parsing.
        request.setParameter("datasource", datasource);
        requestHandler.invoke(request, "data", serviceName, "adddatasource", request, newResponse(request));
        return true;
    }

    @Override
    public boolean updateDatasource(String serviceName, KqDataServiceModifyDataSourceVO metainfo, URI... specialUri) {
        String uri = format("/rest/services/{serviceName}/data/modifyDatasourceInfo", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri, HttpMethod.POST.name());
        // The modify VO becomes a JSON body, and true is returned once invoke returns, whatever
        // the reply holds.
        setParam(request, metainfo).addHeader("Content-Type", "application/json");
        requestHandler.invoke(request, "data", serviceName, "modifyDatasourceInfo", request, newResponse(request));
        return true;
    }

    @Override
    public boolean deleteDatasource(String serviceName, KqDataServiceDelDataSourceVO datasource, URI... specialUri) {
        String uri = format("/rest/services/{serviceName}/data/deletedatasource", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri, HttpMethod.POST.name());
        // Deletion is also a POST, carrying the VO as a JSON body instead of form parameters.
        setParam(request, datasource).addHeader("Content-Type", "application/json");
        requestHandler.invoke(request, "data", serviceName, "deletedatasource", request, newResponse(request));
        return true;
    }

    @Override
    public List<KqDataset> getDataset(String serviceName, String datasourceName, String parentDatasetName, Boolean onlyPublish, URI... specialUri) {
        String uri = format("/rest/services/{serviceName}/data/datasetList", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri);
        request.setParameter("datasourceName", datasourceName);
        request.setParameter("parentDatasetName", parentDatasetName);
        // onlyPublish is nullable and is paired with false in setParam.
        setParam(request, "onlyPublish", onlyPublish, false);
        JSONObject result = requestHandler.invoke(request, "data", serviceName, "datasetList", request, newResponse(request));
        return KqDataset.parse(result.getJSONArray("datasets"));
    }

    @Override
    public boolean deleteDataset(String serviceName, KqDataServiceDelDataSetVO dataset, URI... specialUri) {
        String uri = format("/rest/services/{serviceName}/data/dataset", "serviceName", serviceName);
        MockHttpServletRequest request = newRequest(uri, HttpMethod.DELETE.name());
        // This delete uses the DELETE method but still sends the VO as a JSON body.
        setParam(request, dataset).addHeader("Content-Type", "application/json");
        JSONObject result = requestHandler.invoke(request, "data", serviceName, "dataset", request, newResponse(request));
        JSONArray failedResult = result.getJSONArray("failedResult");
        // The reply can list per-dataset failures in failedResult, and any entry becomes a
        // KqException with BAD_REQUEST whose message is the array text. An absent or empty array
        // means success: failedResult [] returns true, while [{...}] throws.
        if (!CollUtil.isEmpty(failedResult)) {
            throw new KqException(KqRespCode.BAD_REQUEST, failedResult.toString());
        }
        return true;
    }

}
