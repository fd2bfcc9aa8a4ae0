// Stand-in for the GIS server (gis-service): service management "/manager/..." (service types,
// metadata, folders, services list/deploy/dynamic create/info/props/start/stop/delete/thumbnails,
// tile caches and task list, service state). Called over HTTP by GISServiceFeign / FolderServiceFeign /
// ObservabilityFeignService and in-process by GISServiceImpl / FolderServiceImpl through RequestHandler
// with the positional args (action, request, response) or (request, response).
package stubs.gisservice;

import static stubs.gisservice.GisServerState.boolParam;
import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisServerState.files;
import static stubs.gisservice.GisServerState.intParam;
import static stubs.gisservice.GisServerState.json;
import static stubs.gisservice.GisParams.ok;
import static stubs.gisservice.GisServerState.p;
import static stubs.gisservice.GisServerState.required;
import static stubs.gisservice.GisServerState.root;
import static stubs.gisservice.GisServerState.type;

import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.com.tallera.common.model.kqgis.KqServiceType;
import cn.com.tallera.common.model.kqgis.ServiceMetadata;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import stubs.gisservice.GisParams.StubError;
import stubs.gisservice.GisServerState.Upload;

@RestController
public class ServiceManagerController {

    private final GisServerState state;

    public ServiceManagerController(GisServerState state) {
        this.state = state;
    }

    // ================= /manager/{action}: 服务类型、元数据、目录 =================

    @RequestMapping("/manager/{action}")
    public synchronized KqGisServiceRespEntity<?> manager(@PathVariable String action, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            switch (action) {
                case "servicetypelist":
                    return ok(serviceTypes());
                case "getservicesmetadata":
                    return ok(metadata(request));
                case "getfolderlist":
                    return ok(folderList(request));
                case "createfolder":
                    return ok(createFolder(request));
                case "deletefolder":
                    return ok(deleteFolder(request));
                case "setfolder":
                    return ok(setFolder(request));
                default:
                    return err("不支持的操作: " + action);
            }
        } catch (StubError e) {
            return err(e.getMessage());
        }
    }

    private JSONArray serviceTypes() {
        List<KqServiceType> types = new ArrayList<>();
        for (ServiceType t : ServiceType.values()) {
            if (t != ServiceType.COMMON_SERVICE) {
                KqServiceType k = new KqServiceType();
                k.setName(t.getValue());
                k.setAliasname(t.name());
                types.add(k);
            }
        }
        return JSON.parseArray(JSON.toJSONString(types));
    }

    private JSONArray metadata(HttpServletRequest request) {
        String name = p(request, "serviceName", "servicename", "name");
        boolean common = boolParam(request, "isCommonService");
        List<ServiceMetadata> list = new ArrayList<>();
        List<BaseServiceInfo> candidates = new ArrayList<>();
        if (name != null) {
            // 按名查: 先查已发布服务, 再查公共服务
            if (state.services.containsKey(name)) {
                candidates.add(state.services.get(name));
            } else if (state.commonServices.containsKey(name)) {
                candidates.add(state.commonServices.get(name));
            }
        } else {
            candidates.addAll(common ? state.commonServices.values() : state.services.values());
        }
        for (BaseServiceInfo s : candidates) {
            list.add(new ServiceMetadata().setName(s.getName()).setAliasname(s.getAliasname())
                    .setServiceType(s.getServiceType()).setFoldername(s.getFoldername()).setState(s.getState())
                    .setCommonService(state.commonServices.containsKey(s.getName())));
        }
        return JSON.parseArray(JSON.toJSONString(list));
    }

    private JSONArray folderList(HttpServletRequest request) {
        boolean typeList = boolParam(request, "gettypelist");
        JSONArray arr = new JSONArray();
        for (KqFolder f : state.folders.values()) {
            JSONObject o = json(f);
            if (typeList) {
                o.put("typelist", state.services.values().stream().filter(s -> f.getName().equals(s.getFoldername()))
                        .map(s -> s.getServiceType().getValue()).distinct().collect(Collectors.toList()));
            }
            arr.add(o);
        }
        return arr;
    }

    private String createFolder(HttpServletRequest request) {
        String name = required(request, "name");
        if (state.folders.containsKey(name)) {
            throw fail("目录[" + name + "]已存在");
        }
        KqFolder f = new KqFolder();
        f.setName(name);
        f.setAliasname(p(request, "aliasname", "aliasName"));
        f.setDescription(p(request, "description"));
        state.folders.put(name, f);
        return "目录[" + name + "]已创建";
    }

    private String deleteFolder(HttpServletRequest request) {
        String name = folder(required(request, "name")).getName();
        if (state.services.values().stream().anyMatch(s -> name.equals(s.getFoldername()))) {
            throw fail("目录[" + name + "]不为空");
        }
        state.folders.remove(name);
        return "目录[" + name + "]已删除";
    }

    private String setFolder(HttpServletRequest request) {
        KqFolder f = folder(required(request, "name"));
        String alias = p(request, "aliasname", "aliasName");
        String desc = p(request, "description");
        if (alias != null) {
            f.setAliasname(alias);
        }
        if (desc != null) {
            f.setDescription(desc);
        }
        return "目录[" + f.getName() + "]已更新";
    }

    private KqFolder folder(String name) {
        KqFolder f = state.folders.get(name);
        if (f == null) {
            throw fail("目录[" + name + "]不存在");
        }
        return f;
    }

    // ================= /manager/services/{action} =================

    @RequestMapping("/manager/services/{action}")
    public synchronized KqGisServiceRespEntity<?> services(@PathVariable String action, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        KqGisServiceRespEntity<?> resp;
        try {
            resp = ok(serviceAction(action, request));
        } catch (StubError e) {
            resp = err(e.getMessage());
        }
        if (!"list".equals(action)) {
            return resp;
        }
        // 服务列表写到响应里(进程内调用方只在这一分支解析目录与服务)
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(resp).getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
        return null;
    }

    private Object serviceAction(String action, HttpServletRequest request) {
        switch (action) {
            case "list":
                return list(request);
            case "createservice":
                return deploy(request);
            case "queryserviceinfo":
                return info(state.service(required(request, "servicename", "serviceName", "name")));
            case "serviceinfo":
                return serviceInfo(request);
            case "setserviceinfo":
                return setServiceInfo(request);
            case "delete":
                return delete(request);
            case "start":
            case "stop":
                BaseServiceInfo s = state.service(required(request, "name", "servicename", "serviceName"));
                s.setState("start".equals(action) ? "started" : "stopped");
                return "服务[" + s.getName() + "]已" + s.getState();
            case "createthumb":
                return createThumb(request);
            case "thumbdelete":
                return deleteThumb(request);
            case "thumbedit":
                return editThumb(request);
            case "startcacheprocess":
                return startCache(request);
            case "stopcacheprocess":
                return stopTask("startcacheprocess", required(request, "name"), intOr(request, "type")).getString("taskId");
            case "querycachestatus":
                return json(task("startcacheprocess", required(request, "name"), intOr(request, "type")));
            case "startdistributecache":
                return startDistributeCache(request);
            case "stopdistributecache":
                stopTask("startdistributecache", required(request, "servicename"), intOr(request, "tileType"));
                return Boolean.TRUE;
            case "querydistributecacheprogress":
                return task("startdistributecache", required(request, "servicename"), intOr(request, "tileType"))
                        .toJSONString();
            case "startClearCache":
                return startClearCache(request);
            case "stopClearCache":
                return json(stopTask("startClearCache", required(request, "serviceName", "servicename"), 0));
            case "taskmanager":
                return taskList(request);
            case "testConnectTileDatasource":
                return testConnect(storage(request));
            case "getTiledCatalogNames":
                return catalogNames(storage(request));
            case "getcacheinfo":
                return cacheInfo(request);
            case "serviceedit":
                return edit(request);
            default:
                throw fail("不支持的操作: " + action);
        }
    }

    private JSONObject info(BaseServiceInfo s) {
        return json(s);
    }

    private JSONObject list(HttpServletRequest request) {
        String folder = p(request, "foldername", "folderName");
        String type = p(request, "servicetype", "serviceType");
        boolean detail = boolParam(request, "detail");
        if (folder != null) {
            folder(folder);
        }
        JSONArray services = new JSONArray();
        if (folder == null && type == null) {
            for (KqFolder f : state.folders.values()) {
                KqFolderService fs = new KqFolderService();
                fs.setName(f.getName());
                fs.setAliasname(f.getAliasname());
                fs.setDescription(f.getDescription());
                services.add(json(fs));
            }
        }
        ServiceType t = type == null ? null : type(type);
        for (BaseServiceInfo s : state.services.values()) {
            boolean inFolder = folder == null ? (t != null || StrUtil.isBlank(s.getFoldername()))
                    : folder.equals(s.getFoldername());
            if (inFolder && (t == null || t == s.getServiceType())) {
                JSONObject o = json(s);
                if (!detail) {
                    o.remove("properties");
                }
                services.add(o);
            }
        }
        JSONObject result = new JSONObject();
        result.put("services", services);
        result.put("commonservices", JSON.parseArray(JSON.toJSONString(state.commonServices.values())));
        return result;
    }

    /** 新建服务的公共部分 */
    private BaseServiceInfo newService(HttpServletRequest request, String name, String type, String folder) {
        if (StrUtil.isBlank(name)) {
            throw fail("参数[servicename]不能为空");
        }
        if (state.services.containsKey(name) || state.commonServices.containsKey(name)) {
            throw fail("服务[" + name + "]已存在");
        }
        if (folder != null) {
            folder(folder);
        }
        ServiceType t = type(type);
        if (t == ServiceType.COMMON_SERVICE || t == ServiceType.GEOMETRY_SERVICE
                || t == ServiceType.GEOPROCESSING_SERVICE) {
            throw fail("服务类型[" + type + "]不能发布");
        }
        BaseServiceInfo s = new BaseServiceInfo();
        s.setName(name);
        s.setServiceType(t);
        s.setFoldername(folder);
        s.setAliasname(p(request, "aliasname", "aliasName"));
        s.setDescription(p(request, "description"));
        s.setOwner(p(request, "owner"));
        s.setState("started");
        s.setCreateTime(System.currentTimeMillis());
        s.setUrl(root(request) + "/rest/services/" + name);
        s.setProperties(new LinkedHashMap<>());
        return s;
    }

    private JSONObject deploy(HttpServletRequest request) {
        Map<String, Upload> files = files(request);
        Upload file = files.get("file");
        if (file == null) {
            throw fail("未上传服务文件[file]");
        }
        String name = p(request, "servicename", "serviceName", "name");
        String type = StrUtil.blankToDefault(p(request, "servicetype", "serviceType"), ServiceType.MAP_SERVICE.getValue());
        BaseServiceInfo s = newService(request, name, type, p(request, "foldername", "folderName"));
        s.getProperties().put("fileName", file.filename);
        s.getProperties().put("fileSize", file.bytes.length);
        s.getProperties().put("layers", Arrays.asList(FileUtil.mainName(file.filename)));
        Upload network = files.get("networkconfig");
        if (network != null) {
            s.getProperties().put("networkconfig", network.filename);
        }
        Upload thumb = files.get("thumbfile");
        if (thumb != null) {
            state.thumbs.put(name, thumb);
            s.setThumbnail(thumb.filename);
        }
        state.uploads.put(name, files);
        state.services.put(name, s);
        return info(s);
    }

    @RequestMapping("/manager/services/dynamiccreateservice")
    public synchronized KqGisServiceRespEntity<?> dynamicCreateService(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            String name = p(request, "servicename", "serviceName");
            String folder = p(request, "foldername", "folderName");
            String type = p(request, "serviceType", "servicetype");
            JSONArray layers = layers(request);
            BaseServiceInfo s;
            if (layers != null) {
                // 图层组合发布
                if (layers.isEmpty()) {
                    throw fail("参数[layers]不能为空");
                }
                s = newService(request, name, StrUtil.blankToDefault(type, ServiceType.MAP_SERVICE.getValue()), folder);
                List<String> names = new ArrayList<>();
                double[] ext = null;
                for (int i = 0; i < layers.size(); i++) {
                    Object l = layers.get(i);
                    JSONObject layer = l instanceof JSONObject ? (JSONObject) l : null;
                    names.add(layer == null ? String.valueOf(l)
                            : StrUtil.blankToDefault(layer.getString("name"), layer.getString("layername")));
                    JSONArray e = layer == null ? null : layer.getJSONArray("extent");
                    if (e != null && e.size() == 4) {
                        double[] le = { e.getDoubleValue(0), e.getDoubleValue(1), e.getDoubleValue(2), e.getDoubleValue(3) };
                        ext = ext == null ? le : new double[] { Math.min(ext[0], le[0]), Math.min(ext[1], le[1]),
                                Math.max(ext[2], le[2]), Math.max(ext[3], le[3]) };
                    }
                }
                Map<String, Object> props = s.getProperties();
                props.put("layers", names);
                if (ext != null) {
                    props.put("extent", ext);
                }
                props.put("srs", required(request, "srs"));
                props.put("tilepath", p(request, "tilepath"));
                props.put("scaleinfo", p(request, "scaleinfo"));
                props.put("isDefaultTheme", boolParam(request, "isDefaultTheme"));
                Upload thumb = files(request).get("thumbfile");
                if (thumb != null) {
                    state.thumbs.put(name, thumb);
                    s.setThumbnail(thumb.filename);
                }
            } else {
                // 切片缓存发布
                s = newService(request, name, StrUtil.blankToDefault(type, ServiceType.TILE_SERVICE.getValue()), folder);
                Map<String, Object> props = s.getProperties();
                props.put("cacheMode", required(request, "cacheMode"));
                for (String k : new String[] { "tileStorageInfo", "storageInfo", "cachePath", "tileFormat", "wkt" }) {
                    props.put(k, p(request, k));
                }
                props.put("minLevel", intParam(request, "minLevel"));
                props.put("maxLevel", intParam(request, "maxLevel"));
                props.put("epsg", intParam(request, "epsg"));
                checkLevels(props);
            }
            state.services.put(name, s);
            return ok(info(s));
        } catch (StubError e) {
            return err(e.getMessage());
        } catch (RuntimeException e) {
            return err("参数错误: " + e.getMessage());
        }
    }

    /** layers: 进程内为一个 JSON 数组文本, Feign 把数组拆成多个同名参数(每个一个图层) */
    private static JSONArray layers(HttpServletRequest request) {
        String[] values = request.getParameterValues("layers");
        if (values == null || values.length == 0 || (values.length == 1 && StrUtil.isBlank(values[0]))) {
            return null;
        }
        if (values.length == 1 && values[0].trim().startsWith("[")) {
            return JSON.parseArray(values[0]);
        }
        JSONArray arr = new JSONArray();
        for (String v : values) {
            arr.add(v.trim().startsWith("{") ? JSON.parseObject(v) : v);
        }
        return arr;
    }

    private void checkLevels(Map<String, Object> props) {
        Integer min = (Integer) props.get("minLevel");
        Integer max = (Integer) props.get("maxLevel");
        if (min != null && max != null && min > max) {
            throw fail("最小级别[" + min + "]大于最大级别[" + max + "]");
        }
    }

    private JSONObject serviceInfo(HttpServletRequest request) {
        String name = required(request, "name", "servicename", "serviceName");
        if (!boolParam(request, "isCommonService")) {
            return info(state.service(name));
        }
        if (!state.commonServices.containsKey(name)) {
            throw fail("公共服务[" + name + "]不存在");
        }
        JSONObject o = json(state.commonServices.get(name));
        o.put("isCommonService", true);
        return o;
    }

    private String setServiceInfo(HttpServletRequest request) {
        BaseServiceInfo s = state.service(required(request, "name", "servicename", "serviceName"));
        String alias = p(request, "aliasname", "aliasName");
        String desc = p(request, "description");
        String owner = p(request, "owner");
        if (alias != null) {
            s.setAliasname(alias);
        }
        if (desc != null) {
            s.setDescription(desc);
        }
        if (owner != null) {
            s.setOwner(owner);
        }
        return "服务[" + s.getName() + "]属性已更新";
    }

    private String delete(HttpServletRequest request) {
        String name = state.service(required(request, "name", "servicename", "serviceName")).getName();
        state.services.remove(name);
        state.uploads.remove(name);
        state.thumbs.remove(name);
        state.tasks.values().removeIf(t -> name.equals(t.getString("serviceName")));
        return "服务[" + name + "]已删除";
    }

    // ---- 缩略图 ----

    private String createThumb(HttpServletRequest request) {
        BaseServiceInfo s = state.service(required(request, "name"));
        // 以服务名的散列取色生成 PNG
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(s.getName().hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw fail("生成缩略图失败: " + e.getMessage());
        }
        state.thumbs.put(s.getName(), new Upload(s.getName() + ".png", out.toByteArray()));
        s.setThumbnail(s.getName() + ".png");
        return s.getThumbnail();
    }

    private String deleteThumb(HttpServletRequest request) {
        BaseServiceInfo s = state.service(required(request, "name"));
        if (state.thumbs.remove(s.getName()) == null) {
            throw fail("服务[" + s.getName() + "]没有缩略图");
        }
        s.setThumbnail(null);
        return "缩略图已删除";
    }

    private String editThumb(HttpServletRequest request) {
        BaseServiceInfo s = state.service(required(request, "name"));
        Upload thumb = files(request).get("thumbfile");
        if (thumb == null) {
            throw fail("未上传缩略图[thumbfile]");
        }
        state.thumbs.put(s.getName(), thumb);
        s.setThumbnail(thumb.filename);
        return s.getThumbnail();
    }

    // ---- 缓存任务 ----

    private static int intOr(HttpServletRequest request, String name) {
        Integer v = intParam(request, name);
        return v == null ? 0 : v;
    }

    private JSONObject newTask(String iface, String service, int type) {
        String key = iface + "|" + service + "|" + type;
        JSONObject old = state.tasks.get(key);
        if (old != null && "running".equals(old.getString("state"))) {
            throw fail("服务[" + service + "]的任务正在运行");
        }
        JSONObject t = new JSONObject(new LinkedHashMap<>());
        t.put("taskId", IdUtil.fastSimpleUUID());
        t.put("interfacename", iface);
        t.put("serviceName", service);
        t.put("type", type);
        t.put("state", "running");
        t.put("startTime", System.currentTimeMillis());
        state.tasks.put(key, t);
        return t;
    }

    private JSONObject task(String iface, String service, int type) {
        state.service(service);
        JSONObject t = state.tasks.get(iface + "|" + service + "|" + type);
        if (t == null) {
            throw fail("服务[" + service + "]没有类型为" + type + "的任务");
        }
        return t;
    }

    private JSONObject stopTask(String iface, String service, int type) {
        JSONObject t = task(iface, service, type);
        t.put("state", "stopped");
        return t;
    }

    /** 全球四叉树切片下 [min,max] 级别的瓦片总数 */
    private static long tileCount(Integer min, Integer max) {
        long n = 0;
        for (int z = min == null ? 0 : min; z <= (max == null ? -1 : max); z++) {
            n += 1L << (2 * z);
        }
        return n;
    }

    private String startCache(HttpServletRequest request) {
        String name = state.service(required(request, "name")).getName();
        Integer min = intParam(request, "minLevel");
        Integer max = intParam(request, "maxLevel");
        JSONObject t = newTask("startcacheprocess", name, intOr(request, "type"));
        JSONObject params = new JSONObject();
        request.getParameterMap().forEach((k, v) -> {
            if (!"name".equals(k) && !"uriRoot".equals(k)) {
                params.put(k, v[0]);
            }
        });
        t.put("params", params);
        t.put("minLevel", min);
        t.put("maxLevel", max);
        t.put("totalTiles", tileCount(min, max));
        return t.getString("taskId");
    }

    private Boolean startDistributeCache(HttpServletRequest request) {
        String name = state.service(required(request, "servicename", "serviceName")).getName();
        Integer min = intParam(request, "minLevel");
        Integer max = intParam(request, "maxLevel");
        if (min != null && max != null && min > max) {
            throw fail("最小级别[" + min + "]大于最大级别[" + max + "]");
        }
        JSONObject t = newTask("startdistributecache", name, intOr(request, "tileType"));
        t.put("minLevel", min);
        t.put("maxLevel", max);
        t.put("tileFormat", p(request, "tileFormat"));
        t.put("totalTiles", tileCount(min, max));
        return Boolean.TRUE;
    }

    private JSONObject startClearCache(HttpServletRequest request) {
        String name = state.service(required(request, "serviceName", "servicename")).getName();
        List<String> kinds = new ArrayList<>();
        for (String k : new String[] { "clearRasterTile", "clearMVTTile", "clearDynamicTile" }) {
            if (boolParam(request, k)) {
                kinds.add(k);
            }
        }
        if (kinds.isEmpty()) {
            throw fail("未指定要清除的缓存类型");
        }
        JSONObject t = newTask("startClearCache", name, 0);
        t.put("clear", kinds);
        return json(t);
    }

    private JSONArray taskList(HttpServletRequest request) {
        String iface = p(request, "interfacename");
        String method = p(request, "request-method-type");
        JSONArray arr = new JSONArray();
        for (JSONObject t : state.tasks.values()) {
            if ((iface == null || iface.equalsIgnoreCase(t.getString("interfacename")))
                    && (method == null || !"running".equalsIgnoreCase(method) || "running".equals(t.getString("state")))) {
                arr.add(json(t));
            }
        }
        return arr;
    }

    // ---- 切片数据源 ----

    private JSONObject storage(HttpServletRequest request) {
        String text = required(request, "storageInfo");
        try {
            return JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw fail("storageInfo不是JSON: " + text);
        }
    }

    private Boolean testConnect(JSONObject storage) {
        if (storage.containsKey("path")) {
            return new File(storage.getString("path")).isDirectory();
        }
        if (storage.containsKey("host")) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(storage.getString("host"), storage.getIntValue("port")), 1000);
                return true;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        throw fail("storageInfo缺少path或host");
    }

    private JSONArray catalogNames(JSONObject storage) {
        File dir = dir(storage.getString("path"));
        JSONArray arr = new JSONArray();
        File[] subs = dir.listFiles(File::isDirectory);
        Arrays.stream(subs).map(File::getName).sorted().forEach(arr::add);
        return arr;
    }

    private static File dir(String path) {
        if (path == null || !new File(path).isDirectory()) {
            throw fail("目录[" + path + "]不存在");
        }
        return new File(path);
    }

    /** 扫描缓存目录: 级别子目录(数字或 Lnn)与瓦片格式 */
    private JSONObject cacheInfo(HttpServletRequest request) {
        String cacheMode = p(request, "cacheMode");
        String cachePath = p(request, "cachePath");
        String storageInfo = p(request, "storageInfo");
        if ("false".equals(cachePath)) {
            cachePath = null;
        }
        if (cachePath == null && storageInfo != null && !"false".equals(storageInfo)) {
            cachePath = storage(request).getString("path");
        }
        File dir = dir(cachePath);
        TreeSet<Integer> levels = new TreeSet<>();
        Map<String, Integer> formats = new HashMap<>();
        long tiles = 0;
        for (File sub : dir.listFiles(File::isDirectory)) {
            String n = sub.getName().replaceFirst("^[Ll]", "");
            if (n.matches("\\d+")) {
                levels.add(Integer.parseInt(n));
                for (File f : FileUtil.loopFiles(sub)) {
                    tiles++;
                    formats.merge(FileUtil.extName(f).toLowerCase(), 1, Integer::sum);
                }
            }
        }
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("cacheMode", cacheMode);
        o.put("cachePath", dir.getPath());
        o.put("levels", new ArrayList<>(levels));
        o.put("minLevel", levels.isEmpty() ? null : levels.first());
        o.put("maxLevel", levels.isEmpty() ? null : levels.last());
        o.put("tileFormat", formats.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                .orElse(null));
        o.put("tileCount", tiles);
        return o;
    }

    private JSONObject edit(HttpServletRequest request) {
        BaseServiceInfo s = state.service(required(request, "serviceName", "servicename", "name"));
        Map<String, Object> props = new LinkedHashMap<>(s.getProperties());
        for (String k : new String[] { "minLevel", "maxLevel", "epsg" }) {
            Integer v = intParam(request, k);
            if (v != null) {
                props.put(k, v);
            }
        }
        for (String k : new String[] { "tileFormat", "wkt" }) {
            String v = p(request, k);
            if (v != null) {
                props.put(k, v);
            }
        }
        checkLevels(props);
        s.setProperties(props);
        return json(props);
    }

    // ================= 服务状态(可观测性) =================

    @RequestMapping(value = "/manager/services/state", produces = "application/json")
    public synchronized String getServiceState(@RequestParam String serviceName) {
        BaseServiceInfo s = state.services.containsKey(serviceName) ? state.services.get(serviceName)
                : state.commonServices.get(serviceName);
        if (s == null) {
            return JSON.toJSONString(err("服务[" + serviceName + "]不存在"));
        }
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("serviceName", s.getName());
        o.put("serviceType", s.getServiceType().getValue());
        o.put("state", s.getState());
        o.put("runningTasks", state.tasks.values().stream()
                .filter(t -> s.getName().equals(t.getString("serviceName")) && "running".equals(t.getString("state")))
                .count());
        return JSON.toJSONString(ok(o));
    }
}
