// Stand-in for the GIS server (gis-service): in-memory state shared by its controllers
// (folders, published services with their uploads/thumbnails, built-in common services, cache jobs,
// aggregation groups) and the small request helpers they use.
package stubs.gisservice;

import cn.com.tallera.common.enums.ServiceType;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.fileupload.FileItem;
import org.apache.tomcat.util.http.fileupload.disk.DiskFileItemFactory;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.apache.tomcat.util.http.fileupload.servlet.ServletRequestContext;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

public class GisServerState {

    final Map<String, KqFolder> folders = new LinkedHashMap<>();
    final Map<String, BaseServiceInfo> services = new LinkedHashMap<>();
    final Map<String, CommonServiceInfo> commonServices = new LinkedHashMap<>();
    /** 服务名 -> 发布时上传的文件(字段名 -> 文件) */
    final Map<String, Map<String, Upload>> uploads = new HashMap<>();
    /** 服务名 -> 缩略图 */
    final Map<String, Upload> thumbs = new HashMap<>();
    /** 缓存类任务, 键 "接口名|服务名|类型" */
    final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    /** 聚合服务组, 键 group_guid */
    final Map<String, AggrServiceInfo> groups = new LinkedHashMap<>();

    public GisServerState() {
        // 服务器内置的公共服务
        addCommon("geometry", "几何服务", ServiceType.GEOMETRY_SERVICE);
        addCommon("geoprocessing", "地理处理服务", ServiceType.GEOPROCESSING_SERVICE);
    }

    private void addCommon(String name, String alias, ServiceType type) {
        CommonServiceInfo s = new CommonServiceInfo();
        s.setName(name);
        s.setAliasname(alias);
        s.setServiceType(type);
        s.setState("started");
        s.setUrl("/rest/services/" + name);
        commonServices.put(name, s);
    }

    BaseServiceInfo service(String name) {
        BaseServiceInfo s = name == null ? null : services.get(name);
        if (s == null) {
            throw GisParams.fail("服务[" + name + "]不存在");
        }
        return s;
    }

    // ---- helpers ----

    /** 一个上传文件 */
    static class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** bean -> 纯 JSON 对象(进程内调用方按 JSONObject/JSONArray 取结果) */
    static JSONObject json(Object bean) {
        return JSON.parseObject(JSON.toJSONString(bean));
    }

    /** 依次取几个参数名(进程内与 Feign 两侧名称不同)中第一个非空的; 空串与 "null" 视为未传 */
    static String p(HttpServletRequest request, String... names) {
        for (String n : names) {
            String v = request.getParameter(n);
            if (StrUtil.isNotBlank(v) && !"null".equals(v)) {
                return v;
            }
        }
        return null;
    }

    static String required(HttpServletRequest request, String... names) {
        String v = p(request, names);
        if (v == null) {
            throw GisParams.fail("参数[" + names[0] + "]不能为空");
        }
        return v;
    }

    static Integer intParam(HttpServletRequest request, String... names) {
        String v = p(request, names);
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw GisParams.fail("参数[" + names[0] + "]不是整数: " + v);
        }
    }

    static boolean boolParam(HttpServletRequest request, String... names) {
        return Boolean.parseBoolean(p(request, names));
    }

    static ServiceType type(String value) {
        ServiceType t = ServiceType.of(value);
        if (t == null) {
            throw GisParams.fail("不支持的服务类型: " + value);
        }
        return t;
    }

    /** 根地址: 进程内调用带 uriRoot 参数, HTTP 调用取自请求 */
    static String root(HttpServletRequest request) {
        String root = request.getParameter("uriRoot");
        if (root != null) {
            return root;
        }
        return StrUtil.removeSuffix(request.getRequestURL().toString(), request.getRequestURI()) + request.getContextPath();
    }

    /** 多部分请求中的文件: HTTP 调用已由 Spring 解析, 进程内的模拟请求解析其请求体 */
    static Map<String, Upload> files(HttpServletRequest request) {
        Map<String, Upload> files = new HashMap<>();
        try {
            if (request instanceof MultipartHttpServletRequest) {
                for (Map.Entry<String, MultipartFile> e : ((MultipartHttpServletRequest) request).getFileMap().entrySet()) {
                    if (!e.getValue().isEmpty()) {
                        files.put(e.getKey(), new Upload(e.getValue().getOriginalFilename(), e.getValue().getBytes()));
                    }
                }
            } else if (StrUtil.startWithIgnoreCase(request.getContentType(), "multipart/")) {
                List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory())
                        .parseRequest(new ServletRequestContext(request));
                for (FileItem i : items) {
                    if (!i.isFormField() && i.getSize() > 0) {
                        files.put(i.getFieldName(), new Upload(i.getName(), i.get()));
                    }
                }
            }
        } catch (Exception e) {
            throw GisParams.fail("读取上传文件失败: " + e.getMessage());
        }
        return files;
    }

    static List<String> list(HttpServletRequest request, String name) {
        List<String> values = new ArrayList<>();
        String[] raw = request.getParameterValues(name);
        if (raw == null) {
            return values;
        }
        for (String v : raw) {
            if (v.trim().startsWith("[")) {
                values.addAll(JSON.parseArray(v, String.class));
            } else if (StrUtil.isNotBlank(v)) {
                values.addAll(StrUtil.split(v, ','));
            }
        }
        return values;
    }
}
