// Stand-in for the GIS server's (KQGIS, gis-service) data-service endpoints /rest/services/{serviceName}/data/*:
// data sources of a service (list, info, add, modify, delete) and their datasets (list, delete).
// Data sources are kept in memory per service; a data source whose connInfo names a data-catalog workspace
// (DataCatalogController) shows and deletes that workspace's datasets.
package stubs.gisservice;

import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisParams.ok;
import static stubs.gisservice.GisParams.p;
import static stubs.gisservice.GisParams.required;
import static stubs.gisservice.DataCatalogController.one;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataServiceController {

    /** serviceName -> (datasourceName -> datasource) */
    private final Map<String, Map<String, JSONObject>> services = new LinkedHashMap<>();

    @Autowired
    DataCatalogController catalog;

    @RequestMapping("/rest/services/{serviceName}/data/{action}")
    public synchronized KqGisServiceRespEntity<Object> data(@PathVariable(required = false) String type,
                                                            @PathVariable String serviceName,
                                                            @PathVariable String action,
                                                            HttpServletRequest request, HttpServletResponse response) {
        try {
            Map<String, JSONObject> sources = services.computeIfAbsent(serviceName, k -> new LinkedHashMap<>());
            switch (action) {
                case "datasourceList":
                    return ok(one("datasources", new ArrayList<>(sources.values())));
                case "datasourceinfo":
                    return ok(source(sources, p(request, "datasourceName")).clone());
                case "adddatasource": {
                    JSONObject ds;
                    try {
                        ds = JSON.parseObject(required(p(request, "datasource"), "datasource"));
                    } catch (GisParams.StubError e) {
                        throw e;
                    } catch (RuntimeException e) {
                        throw fail("数据源不是 JSON 对象：{}", p(request, "datasource"));
                    }
                    String name = required(ds.getString("datasourceName"), "datasourceName");
                    if (sources.containsKey(name)) {
                        throw fail("数据源已存在：{}", name);
                    }
                    sources.put(name, ds);
                    return ok(ds.clone());
                }
                case "modifyDatasourceInfo":
                    return ok(modify(sources, GisParams.body(request)));
                case "deletedatasource": {
                    String name = GisParams.body(request).getString("datasourceName");
                    source(sources, name);
                    sources.remove(name);
                    return ok(one("successResult", true));
                }
                case "datasetList": {
                    JSONObject ds = source(sources, p(request, "datasourceName"));
                    String conn = ds.getString("connInfo");
                    String parent = p(request, "parentDatasetName", "parentdatasetname");
                    return ok(one("datasets", conn == null ? new ArrayList<>() : catalog.datasets(conn, parent, null, null)));
                }
                case "dataset":
                    return ok(deleteDatasets(sources, GisParams.body(request)));
                default:
                    return err("不支持的操作：" + action);
            }
        } catch (GisParams.StubError e) {
            return err(e.getMessage());
        }
    }

    private static JSONObject source(Map<String, JSONObject> sources, String name) {
        JSONObject ds = sources.get(required(name, "datasourceName"));
        if (ds == null) {
            throw fail("数据源不存在：{}", name);
        }
        return ds;
    }

    private static JSONObject modify(Map<String, JSONObject> sources, JSONObject vo) {
        String name = vo.getString("datasourceName");
        JSONObject ds = source(sources, name);
        String newName = StrUtil.emptyToNull(vo.getString("newDatasourceName"));
        if (newName != null && !newName.equals(name)) {
            if (sources.containsKey(newName)) {
                throw fail("数据源已存在：{}", newName);
            }
            sources.remove(name);
            sources.put(newName, ds);
            ds.put("datasourceName", newName);
        }
        for (String key : new String[] {"connInfo", "description"}) {
            if (StrUtil.isNotEmpty(vo.getString(key))) {
                ds.put(key, vo.getString(key));
            }
        }
        return (JSONObject) ds.clone();
    }

    /** datasetNames：进程内为 JSON 数组串（setParam），HTTP 为数组 */
    private JSONObject deleteDatasets(Map<String, JSONObject> sources, JSONObject vo) {
        JSONObject ds = source(sources, vo.getString("datasourceName"));
        Object names = vo.get("datasetNames");
        JSONArray list = names instanceof String ? (StrUtil.isBlank((String) names) ? new JSONArray()
                : ((String) names).startsWith("[") ? JSON.parseArray((String) names)
                : new JSONArray(new ArrayList<>(StrUtil.split((String) names, ',', true, true))))
                : names == null ? new JSONArray() : (JSONArray) JSON.toJSON(names);
        if (list.isEmpty()) {
            throw fail("参数[datasetNames]不能为空");
        }
        List<String> success = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String name = list.getString(i);
            String conn = ds.getString("connInfo");
            try {
                (conn != null && !catalog.removeDataset(conn, name).isEmpty() ? success : failed).add(name);
            } catch (GisParams.StubError e) {
                failed.add(name);
            }
        }
        JSONObject result = one("successResult", success);
        result.put("failedResult", failed);
        return result;
    }
}
