// Stand-in for the GIS server's (KQGIS, gis-service) data-catalog endpoints:
// /rest/services/datastore/* (workspaces, import tasks), /rest/services/commondata/* (datasets, features,
// fields, indexes) and /rest/services/file/fileUpload (chunk upload of data to import).
// State is in memory: workspaces keyed by connInfo, each holding datasets with their features, fields and index.
// The in-process callers (DataCatalogServiceImpl) and the Feign callers (DataCatalogServiceFeign via
// DataCatalogServiceFeignClient) name the same values differently: see GisParams.p(request, inProcessName, feignName).
package stubs.gisservice;

import static stubs.gisservice.GisParams.bool;
import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisParams.ok;
import static stubs.gisservice.GisParams.p;
import static stubs.gisservice.GisParams.required;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class DataCatalogController {

    /** 一个数据集：属性 info（KqDataset 字段）+ 要素、字段、索引 */
    static class Dataset {
        JSONObject info = new JSONObject();
        List<JSONObject> features = new ArrayList<>();
        JSONArray fields = new JSONArray();
        JSONObject index = new JSONObject();
        long nextId = 1;

        JSONObject view() {
            JSONObject v = (JSONObject) info.clone();
            v.put("featureCount", features.size());
            return v;
        }
    }

    /** connInfo -> (datasetName -> dataset) */
    private final Map<String, Map<String, Dataset>> workspaces = new LinkedHashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    @Autowired
    FileController fileController;

    // ---------------------------------------------------------------- datastore

    @RequestMapping("/rest/services/datastore/{action}")
    public synchronized KqGisServiceRespEntity<Object> datastore(@PathVariable(required = false) String type,
                                                                 @PathVariable String action,
                                                                 HttpServletRequest request, HttpServletResponse response) {
        try {
            switch (action) {
                case "testConnect":
                    return ok(one("connected", workspaces.containsKey(required(p(request, "connInfo", "datasourceName"), "connInfo"))));
                case "existWorkspace":
                    return ok(one("exist", workspaces.containsKey(required(p(request, "connInfo", "workspace"), "connInfo"))));
                case "createWorkspace": {
                    String conn = required(p(request, "connInfo", "workspace"), "connInfo");
                    if (workspaces.containsKey(conn)) {
                        throw fail("工作空间已存在：{}", conn);
                    }
                    workspaces.put(conn, new LinkedHashMap<>());
                    return ok(conn); // DataCatalogServiceFeign.createWorkspace reads a String
                }
                case "startimport":
                    return ok(startImport(request));
                case "getStatus": {
                    JSONObject task = tasks.get(required(p(request, "taskId"), "taskId"));
                    if (task == null) {
                        throw fail("导入任务不存在：{}", p(request, "taskId"));
                    }
                    return ok(task.clone());
                }
                default:
                    return err("不支持的操作：" + action);
            }
        } catch (GisParams.StubError e) {
            return err(e.getMessage());
        }
    }

    @RequestMapping("/rest/services/file/fileUpload")
    public KqGisServiceRespEntity<Map<String, String>> fileUpload(@RequestPart("file") MultipartFile file,
                                                                  @RequestParam(required = false) String origSize,
                                                                  @RequestParam(required = false) String chunkSize,
                                                                  @RequestParam String fileName,
                                                                  @RequestParam(required = false) String chunks,
                                                                  @RequestParam(required = false) String chunk) {
        try {
            Map<String, Object> saved = fileController.saveChunk(uploadDir(), file, origSize, fileName, chunks, chunk);
            Map<String, String> result = new LinkedHashMap<>();
            saved.forEach((k, v) -> result.put(k, String.valueOf(v)));
            return ok(result);
        } catch (GisParams.StubError e) {
            return err(e.getMessage());
        }
    }

    private File uploadDir() {
        return new File(fileController.getRoot(), "upload");
    }

    /** 导入：源文件（上传返回的 filePath，或根目录下 / 绝对路径）导入到目标工作空间的同名数据集；GeoJSON 则带入要素 */
    private JSONObject startImport(HttpServletRequest request) {
        boolean overwrite = bool(p(request, "isOverWrite", "overwrite"), false);
        boolean rename = bool(p(request, "isRename", "createIndex"), false);
        boolean calcCount = bool(p(request, "isCalcFeatureCount", "onlyPublish"), false);
        String source = required(p(request, "source", "workspace"), "source");
        String target = required(p(request, "target", "datasourceName"), "target");
        Map<String, Dataset> ws = workspace(target);
        File file = new File(source).isFile() ? new File(source) : fileController.resolve(source);
        if (!file.isFile()) {
            file = new File(uploadDir(), source);
        }
        if (!file.isFile()) {
            throw fail("源数据不存在：{}", source);
        }
        String name = FileUtil.mainName(file);
        if (ws.containsKey(name) && !overwrite) {
            if (!rename) {
                throw fail("数据集已存在：{}", name);
            }
            String base = name;
            for (int i = 1; ws.containsKey(name); i++) {
                name = base + "_" + i;
            }
        }
        Dataset ds = new Dataset();
        ds.info.put("datasetName", name);
        ds.info.put("datasetType", "FeatureClass");
        try {
            Object json = JSON.parse(FileUtil.readString(file, StandardCharsets.UTF_8));
            for (JSONObject f : toFeatures(json)) {
                ds.features.add(withId(ds, f));
            }
        } catch (RuntimeException e) {
            // 非 GeoJSON：空数据集
        }
        if (!ds.features.isEmpty() && ds.features.get(0).getJSONObject("geometry") != null) {
            ds.info.put("geometryType", ds.features.get(0).getJSONObject("geometry").getString("type"));
        }
        ws.put(name, ds);
        JSONObject task = new JSONObject(true);
        task.put("taskId", IdUtil.simpleUUID());
        task.put("status", "finished");
        task.put("progress", 100);
        task.put("source", source);
        task.put("target", target);
        task.put("datasetName", name);
        if (calcCount) {
            task.put("featureCount", ds.features.size());
        }
        tasks.put(task.getString("taskId"), task);
        return (JSONObject) task.clone();
    }

    // ---------------------------------------------------------------- commondata

    @RequestMapping("/rest/services/commondata/{action}")
    public synchronized KqGisServiceRespEntity<Object> commondata(@PathVariable(required = false) String type,
                                                                  @PathVariable String action,
                                                                  HttpServletRequest request, HttpServletResponse response) {
        try {
            String method = request.getMethod().toUpperCase();
            switch (action) {
                case "datasetList":
                    return ok(datasetList(request));
                case "datasetInfo": {
                    Dataset ds = workspace(p(request, "connInfo", "datasourceName")).get(p(request, "datasetName"));
                    JSONArray infos = new JSONArray();
                    if (ds != null) {
                        infos.add(one("datasetInfo", ds.view()));
                    }
                    return ok(one("datasetInfos", infos));
                }
                case "dataset":
                    return ok("POST".equals(method) ? addDataset(request)
                            : "PUT".equals(method) ? updateDataset(request) : deleteDataset(request));
                case "featureQuery":
                    return ok(featureQuery(request));
                case "featureoperate":
                    return ok(featureOperate(request, method));
                case "fieldinfo":
                    return ok(fieldInfo(request));
                case "indexInfo":
                    return ok(dataset(p(request, "connInfo", "datasourceName"), p(request, "datasetName")).index.clone());
                case "index":
                    return ok(index(request, method));
                default:
                    return err("不支持的操作：" + action);
            }
        } catch (GisParams.StubError e) {
            return err(e.getMessage());
        }
    }

    Map<String, Dataset> workspace(String connInfo) {
        Map<String, Dataset> ws = workspaces.get(required(connInfo, "connInfo"));
        if (ws == null) {
            throw fail("工作空间不存在：{}", connInfo);
        }
        return ws;
    }

    private Dataset dataset(String connInfo, String datasetName) {
        Dataset ds = workspace(connInfo).get(required(datasetName, "datasetName"));
        if (ds == null) {
            throw fail("数据集不存在：{}", datasetName);
        }
        return ds;
    }

    /** 数据服务（DataServiceController）按数据源的 connInfo 读这里的数据集 */
    synchronized List<JSONObject> datasets(String connInfo, String parent, String geometryType, String datasetType) {
        return workspace(connInfo).values().stream().map(Dataset::view)
                .filter(d -> parent == null || parent.equals(d.getString("parentDatasetName")))
                .filter(d -> geometryType == null || geometryType.equalsIgnoreCase(d.getString("geometryType")))
                .filter(d -> datasetType == null || datasetType.equalsIgnoreCase(d.getString("datasetType")))
                .collect(Collectors.toList());
    }

    /** 删除数据集及其子数据集，返回删掉的名字 */
    synchronized List<String> removeDataset(String connInfo, String name) {
        Map<String, Dataset> ws = workspace(connInfo);
        List<String> removed = new ArrayList<>();
        if (ws.remove(name) != null) {
            removed.add(name);
            ws.values().removeIf(d -> name.equals(d.info.getString("parentDatasetName"))
                    && removed.add(d.info.getString("datasetName")));
        }
        return removed;
    }

    private JSONObject datasetList(HttpServletRequest request) {
        List<JSONObject> list = datasets(p(request, "connInfo", "datasourceName"), p(request, "parentDatasetName"),
                p(request, "geometryType", "datasetName"), p(request, "datasetType"));
        return one("datasets", list);
    }

    private JSONObject addDataset(HttpServletRequest request) {
        Map<String, Dataset> ws = workspace(p(request, "connInfo"));
        String name = required(p(request, "datasetName"), "datasetName");
        String parent = p(request, "parentDatasetName");
        if (ws.containsKey(name)) {
            throw fail("数据集已存在：{}", name);
        }
        if (parent != null && !ws.containsKey(parent)) {
            throw fail("父数据集不存在：{}", parent);
        }
        Dataset ds = new Dataset();
        ds.info.put("datasetName", name);
        ds.info.put("parentDatasetName", parent);
        ds.info.put("datasetType", p(request, "datasetType"));
        ds.info.put("geometryType", p(request, "geometryType"));
        ds.info.put("metainfo", p(request, "metainfo"));
        String fields = p(request, "fields");
        if (fields != null) {
            try {
                ds.fields = JSON.parseArray(fields);
            } catch (RuntimeException e) {
                throw fail("字段定义不是 JSON 数组：{}", fields);
            }
        }
        ws.put(name, ds);
        return one("datasetName", name);
    }

    /** metainfo 为 JSON 对象时并入数据集属性（含 datasetName 即改名），否则视为新名称 */
    private Boolean updateDataset(HttpServletRequest request) {
        String conn = p(request, "connInfo", "datasetInfo");
        String name = p(request, "datasetName", "datasourceName");
        String metainfo = required(p(request, "metainfo", "newDatsetName"), "metainfo");
        Map<String, Dataset> ws = workspace(conn);
        Dataset ds = dataset(conn, name);
        JSONObject change;
        try {
            change = JSON.parseObject(metainfo);
        } catch (RuntimeException e) {
            change = one("datasetName", metainfo);
        }
        String newName = change.getString("datasetName");
        if (StrUtil.isNotBlank(newName) && !newName.equals(name)) {
            if (ws.containsKey(newName)) {
                throw fail("数据集已存在：{}", newName);
            }
            ws.remove(name);
            ws.put(newName, ds);
            ws.values().stream().filter(d -> name.equals(d.info.getString("parentDatasetName")))
                    .forEach(d -> d.info.put("parentDatasetName", newName));
        }
        change.remove("featureCount");
        ds.info.putAll(change);
        ds.info.put("datasetName", StrUtil.isNotBlank(newName) ? newName : name);
        return Boolean.TRUE;
    }

    private JSONObject deleteDataset(HttpServletRequest request) {
        String conn = p(request, "connInfo", "datasetName");
        String name = p(request, "datasetName", "datasourceName");
        String parent = p(request, "parentDatasetName");
        boolean withParent = bool(p(request, "delParentDataset", "includeChildren"), false);
        dataset(conn, name);
        List<String> removed = removeDataset(conn, name);
        if (withParent && parent != null) {
            removed.addAll(removeDataset(conn, parent));
        }
        return one("deleted", removed);
    }

    /** 过滤条件只支持 字段=值；toIndex 含在内 */
    private JSONObject featureQuery(HttpServletRequest request) {
        Dataset ds = dataset(p(request, "connInfo", "datasourceName"), p(request, "datasetName"));
        int from = GisParams.toInt(p(request, "fromIndex", "startIndex"), 0);
        int to = GisParams.toInt(p(request, "toIndex", "pageSize"), 19);
        String filter = p(request, "filter", "orderBy");
        boolean geometry = bool(p(request, "hasGeometry", "returnGeometry"), false);
        List<JSONObject> matched = ds.features;
        if (filter != null) {
            String[] kv = filter.split("=", 2);
            if (kv.length != 2) {
                throw fail("不支持的过滤条件：{}", filter);
            }
            String key = kv[0].trim();
            String value = StrUtil.strip(kv[1].trim(), "'");
            matched = matched.stream().filter(f -> {
                JSONObject props = f.getJSONObject("properties");
                Object v = "id".equals(key) ? f.get("id") : props == null ? null : props.get(key);
                return v != null && value.equals(String.valueOf(v));
            }).collect(Collectors.toList());
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(from, 0); i <= to && i < matched.size(); i++) {
            JSONObject f = (JSONObject) matched.get(i).clone();
            if (!geometry) {
                f.remove("geometry");
            }
            page.add(f);
        }
        JSONObject fc = new JSONObject(true);
        fc.put("type", "FeatureCollection");
        fc.put("features", page);
        JSONObject result = one("count", matched.size());
        result.put("features", fc);
        return result;
    }

    private JSONObject featureOperate(HttpServletRequest request, String method) {
        Dataset ds = dataset(p(request, "connInfo", "operator"), p(request, "datasetName", "datasourceName"));
        if ("DELETE".equals(method)) {
            List<String> ids = StrUtil.split(required(p(request, "ids", "features"), "ids"), ',', true, true);
            for (String id : ids) {
                if (ds.features.stream().noneMatch(f -> id.equals(f.getString("id")))) {
                    throw fail("要素不存在：{}", id);
                }
            }
            ds.features.removeIf(f -> ids.contains(f.getString("id")));
            return one("ids", ids);
        }
        List<JSONObject> features = toFeatures(featuresParam(request));
        List<Object> ids = new ArrayList<>();
        if ("PUT".equals(method)) {
            for (JSONObject f : features) {
                JSONObject old = ds.features.stream().filter(o -> Objects.equals(o.getString("id"), f.getString("id")))
                        .findFirst().orElseThrow(() -> fail("要素不存在：{}", f.get("id")));
                if (f.containsKey("properties")) {
                    old.put("properties", f.get("properties"));
                }
                if (f.containsKey("geometry")) {
                    old.put("geometry", f.get("geometry"));
                }
                ids.add(old.get("id"));
            }
        } else {
            for (JSONObject f : features) {
                if (ds.features.stream().anyMatch(o -> f.getString("id") != null && f.getString("id").equals(o.getString("id")))) {
                    throw fail("要素已存在：{}", f.get("id"));
                }
                ds.features.add(withId(ds, f));
                ids.add(f.get("id"));
            }
        }
        return one("ids", ids);
    }

    /** 进程内：features JSON 的各键被拆成参数；HTTP：整段 JSON 在 features 中 */
    private Object featuresParam(HttpServletRequest request) {
        String features = request.getParameter("features");
        if (features == null && StrUtil.startWithIgnoreCase(request.getContentType(), "multipart/")) {
            try {
                // Tomcat 只为 POST 把 multipart 表单项放进参数；PUT 时从 part 读
                Part part = request.getPart("features");
                features = part == null ? null : IoUtil.read(part.getInputStream(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw fail("读取 features 失败：{}", e.getMessage());
            }
        }
        if (StrUtil.isNotBlank(features)) {
            return JSON.parse(features);
        }
        if (request.getParameter("properties") != null || request.getParameter("geometry") != null) {
            JSONObject f = new JSONObject(true);
            f.put("type", "Feature");
            for (String key : new String[] {"id", "properties", "geometry"}) {
                if (StrUtil.isNotBlank(request.getParameter(key))) {
                    f.put(key, "id".equals(key) ? request.getParameter(key) : JSON.parse(request.getParameter(key)));
                }
            }
            return f;
        }
        throw fail("参数[features]不能为空");
    }

    private static List<JSONObject> toFeatures(Object json) {
        List<JSONObject> list = new ArrayList<>();
        if (json instanceof JSONArray) {
            ((JSONArray) json).forEach(o -> list.add((JSONObject) JSON.toJSON(o)));
        } else if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            if (o.containsKey("features")) {
                return toFeatures(o.get("features"));
            }
            list.add(o);
        } else {
            throw fail("要素不是 GeoJSON");
        }
        return list;
    }

    private static JSONObject withId(Dataset ds, JSONObject f) {
        if (StrUtil.isBlank(f.getString("id"))) {
            f.put("id", String.valueOf(ds.nextId++));
        }
        f.putIfAbsent("type", "Feature");
        return f;
    }

    /** 声明的字段 + 要素属性中出现的字段 */
    private JSONObject fieldInfo(HttpServletRequest request) {
        Dataset ds = dataset(p(request, "connInfo", "datasourceName"), p(request, "datasetName"));
        Map<String, JSONObject> fields = allFields(ds);
        String[] wanted = request.getParameterValues("fieldName");
        List<String> names = wanted == null ? null : Arrays.stream(wanted)
                .flatMap(w -> StrUtil.split(w, ',', true, true).stream()).collect(Collectors.toList());
        List<JSONObject> list = fields.values().stream()
                .filter(f -> names == null || names.isEmpty() || names.contains(f.getString("name")))
                .collect(Collectors.toList());
        return one("fields", list);
    }

    private static Map<String, JSONObject> allFields(Dataset ds) {
        Map<String, JSONObject> fields = new LinkedHashMap<>();
        for (int i = 0; i < ds.fields.size(); i++) {
            JSONObject f = ds.fields.getJSONObject(i);
            fields.put(f.getString("name"), f);
        }
        for (JSONObject feature : ds.features) {
            JSONObject props = feature.getJSONObject("properties");
            if (props != null) {
                props.forEach((k, v) -> fields.computeIfAbsent(k, n -> {
                    JSONObject f = one("name", n);
                    f.put("type", v instanceof Number ? "Double" : v instanceof Boolean ? "Boolean" : "String");
                    return f;
                }));
            }
        }
        return fields;
    }

    private JSONObject index(HttpServletRequest request, String method) {
        Dataset ds = dataset(p(request, "connInfo", "datasourceName"), p(request, "datasetName"));
        JSONObject index = ds.index;
        List<String> attrs = index.getJSONArray("attributeIndexes") == null ? new ArrayList<>()
                : index.getJSONArray("attributeIndexes").toJavaList(String.class);
        if ("POST".equals(method)) {
            String attr = p(request, "attributeIndex", "fieldName");
            String spatial = p(request, "spatialIndexType", "indexType");
            if (attr == null && spatial == null) {
                throw fail("属性索引与空间索引不能都为空");
            }
            Map<String, JSONObject> fields = allFields(ds);
            for (String field : StrUtil.split(StrUtil.nullToEmpty(attr), ',', true, true)) {
                if (!fields.containsKey(field)) {
                    throw fail("字段不存在：{}", field);
                }
                if (!attrs.contains(field)) {
                    attrs.add(field);
                }
            }
            if (spatial != null) {
                index.put("spatialIndexType", spatial);
            }
            index.put("autoUpdateSpatialIndex", bool(p(request, "autoUpdateSpatialIndex", "isUniqueValue"), true));
        } else if ("PUT".equals(method)) {
            if (bool(p(request, "rebuildSpatialIndex", "checkValue"), false)) {
                if (index.getString("spatialIndexType") == null) {
                    throw fail("数据集[{}]没有空间索引", ds.info.getString("datasetName"));
                }
                index.put("rebuildCount", index.getIntValue("rebuildCount") + 1);
            }
            Boolean auto = bool(p(request, "autoUpdateSpatialIndex", "checkValue1"), null);
            if (auto != null) {
                index.put("autoUpdateSpatialIndex", auto);
            }
        } else if ("DELETE".equals(method)) {
            for (String field : StrUtil.split(StrUtil.nullToEmpty(p(request, "attributeIndex", "fieldName")), ',', true, true)) {
                if (!attrs.remove(field)) {
                    throw fail("字段[{}]没有属性索引", field);
                }
            }
            if (bool(p(request, "dropSpatialIndex", "isUniqueValue"), false)) {
                index.remove("spatialIndexType");
            }
        }
        index.put("attributeIndexes", attrs);
        return (JSONObject) index.clone();
    }

    static JSONObject one(String key, Object value) {
        JSONObject json = new JSONObject(true);
        json.put(key, value);
        return json;
    }
}
