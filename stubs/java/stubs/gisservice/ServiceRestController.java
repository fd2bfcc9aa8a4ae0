// Stand-in for the GIS server (gis-service): "/rest/services/..." map metadata, geometry methods,
// shp export and geoprocessing. Called over HTTP by GISServiceFeign and in-process by GISServiceImpl through
// RequestHandler with the positional args ("map", serviceName, "getmetadata", request, response) and
// ("geometry"|"geoprocessing", method, request, response). Geometry is planar, on GeoJSON geometries.
package stubs.gisservice;

import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisParams.ok;
import static stubs.gisservice.GisServerState.p;
import static stubs.gisservice.GisServerState.required;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.MapServiceMetadata;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import stubs.gisservice.GisParams.StubError;

@RestController
public class ServiceRestController {

    private final GisServerState state;

    public ServiceRestController(GisServerState state) {
        this.state = state;
    }

    @RequestMapping("/rest/services/{serviceName}/{type:map}/{action}")
    public synchronized KqGisServiceRespEntity<?> map(@PathVariable String type, @PathVariable String serviceName,
            @PathVariable String action, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (!"getmetadata".equals(action)) {
                throw fail("不支持的操作: " + action);
            }
            BaseServiceInfo s = state.service(serviceName);
            if (!"started".equals(s.getState())) {
                throw fail("服务[" + serviceName + "]未启动");
            }
            Map<String, Object> props = s.getProperties();
            MapServiceMetadata m = new MapServiceMetadata();
            m.setName(s.getName());
            m.setDescription(s.getDescription());
            m.setSrs((String) props.get("srs"));
            m.setLayers(JSON.parseArray(JSON.toJSONString(props.get("layers")), String.class));
            m.setExtent(JSON.parseArray(JSON.toJSONString(props.get("extent")), Double.class));
            return ok(GisServerState.json(m));
        } catch (StubError e) {
            return err(e.getMessage());
        }
    }

    @RequestMapping("/rest/services/{type:geometry|geoprocessing}/{method}")
    public KqGisServiceRespEntity<?> geometry(@PathVariable String type, @PathVariable String method,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            if ("geoprocessing".equals(type)) {
                if (!"proc".equals(method)) {
                    throw fail("不支持的操作: " + method);
                }
                JSONObject params = body(request);
                String tool = StrUtil.blankToDefault(params.getString("tool"), params.getString("processName"));
                if (StrUtil.isBlank(tool)) {
                    throw fail("参数[tool]不能为空");
                }
                JSONObject o = new JSONObject(new LinkedHashMap<>());
                o.put("tool", tool);
                o.put("result", exec(tool, params));
                return ok(GisServerState.json(o));
            }
            if ("shpexport".equals(method)) {
                return ok(GisServerState.json(shpExport(request)));
            }
            JSONObject params = new JSONObject();
            request.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
            return ok(GisServerState.json(exec(method, params)));
        } catch (StubError e) {
            return err(e.getMessage());
        } catch (RuntimeException e) {
            return err("参数错误: " + e.getMessage());
        }
    }

    /** 请求体: HTTP 调用为 JSON 请求体, 进程内调用为请求参数 */
    private static JSONObject body(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        if (StrUtil.containsIgnoreCase(request.getContentType(), "json")) {
            try {
                String text = IoUtil.read(request.getInputStream(), StandardCharsets.UTF_8);
                return StrUtil.isBlank(text) ? json : JSON.parseObject(text);
            } catch (IOException e) {
                throw fail("读取请求体失败: " + e.getMessage());
            }
        }
        request.getParameterMap().forEach((k, v) -> json.put(k, v[0]));
        return json;
    }

    private static JSONObject geometry(Object value) {
        if (value == null) {
            throw fail("参数[geometry]不能为空");
        }
        JSONObject g = value instanceof JSONObject ? (JSONObject) value : JSON.parseObject(value.toString());
        if (g.containsKey("geometry")) {
            g = g.getJSONObject("geometry");
        }
        if (g.getString("type") == null || g.getJSONArray("coordinates") == null) {
            throw fail("geometry须为含type与coordinates的GeoJSON几何");
        }
        return g;
    }

    /** 几何方法: envelope / length / area / buffer(外包矩形外扩 distance) */
    private static JSONObject exec(String method, JSONObject params) {
        JSONObject g = geometry(params.get("geometry"));
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        switch (method) {
            case "envelope":
                o.put("envelope", envelope(positions(g.getJSONArray("coordinates"))));
                return o;
            case "length":
                double len = 0;
                for (List<double[]> line : lines(g)) {
                    for (int i = 1; i < line.size(); i++) {
                        len += Math.hypot(line.get(i)[0] - line.get(i - 1)[0], line.get(i)[1] - line.get(i - 1)[1]);
                    }
                }
                o.put("length", len);
                return o;
            case "area":
                o.put("area", area(g));
                return o;
            case "buffer":
                double d = params.getDoubleValue("distance");
                if (d < 0) {
                    throw fail("参数[distance]不能为负");
                }
                // Unlike a true geometric buffer, which follows the shape's outline at the given
                // distance with rounded corners, this stub returns the geometry's bounding
                // rectangle grown by the distance on every side, and it reports that rectangle's
                // area. For example, the segment (0,0)-(4,0) with distance 1 gives the rectangle
                // from (-1,-1) to (5,1), with area 6 × 2 = 12.
                double[] e = envelope(positions(g.getJSONArray("coordinates")));
                double[][] ring = { { e[0] - d, e[1] - d }, { e[2] + d, e[1] - d }, { e[2] + d, e[3] + d },
                        { e[0] - d, e[3] + d }, { e[0] - d, e[1] - d } };
                JSONObject poly = new JSONObject(new LinkedHashMap<>());
                poly.put("type", "Polygon");
                poly.put("coordinates", Arrays.asList(Arrays.asList(ring)));
                o.put("geometry", poly);
                o.put("area", (e[2] - e[0] + 2 * d) * (e[3] - e[1] + 2 * d));
                return o;
            default:
                throw fail("不支持的几何方法: " + method + "(支持 envelope, length, area, buffer)");
        }
    }

    private static List<double[]> positions(Object coords) {
        List<double[]> out = new ArrayList<>();
        JSONArray a = (JSONArray) coords;
        if (!a.isEmpty() && !(a.get(0) instanceof JSONArray)) {
            out.add(new double[] { a.getDoubleValue(0), a.getDoubleValue(1) });
            return out;
        }
        for (Object o : a) {
            out.addAll(positions(o));
        }
        return out;
    }

    private static double[] envelope(List<double[]> pts) {
        if (pts.isEmpty()) {
            throw fail("几何没有坐标");
        }
        double[] e = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        for (double[] p : pts) {
            e[0] = Math.min(e[0], p[0]);
            e[1] = Math.min(e[1], p[1]);
            e[2] = Math.max(e[2], p[0]);
            e[3] = Math.max(e[3], p[1]);
        }
        return e;
    }

    /** 线状部分: LineString / MultiLineString / 面的各环 */
    private static List<List<double[]>> lines(JSONObject g) {
        JSONArray c = g.getJSONArray("coordinates");
        List<List<double[]>> lines = new ArrayList<>();
        switch (g.getString("type")) {
            case "LineString":
                lines.add(positions(c));
                break;
            case "MultiLineString":
            case "Polygon":
                c.forEach(l -> lines.add(positions(l)));
                break;
            case "MultiPolygon":
                c.forEach(poly -> ((JSONArray) poly).forEach(r -> lines.add(positions(r))));
                break;
            default:
                break;
        }
        return lines;
    }

    private static double area(JSONObject g) {
        JSONArray c = g.getJSONArray("coordinates");
        List<JSONArray> polygons = new ArrayList<>();
        if ("Polygon".equals(g.getString("type"))) {
            polygons.add(c);
        } else if ("MultiPolygon".equals(g.getString("type"))) {
            c.forEach(p -> polygons.add((JSONArray) p));
        } else {
            throw fail("area只支持Polygon/MultiPolygon");
        }
        double area = 0;
        for (JSONArray poly : polygons) {
            for (int r = 0; r < poly.size(); r++) {
                double a = Math.abs(shoelace(positions(poly.get(r))));
                area += r == 0 ? a : -a;
            }
        }
        return area;
    }

    private static double shoelace(List<double[]> ring) {
        double s = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i);
            double[] b = ring.get((i + 1) % ring.size());
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    /** 导出: 统计 GeoJSON 要素数、几何类型与范围 */
    private static JSONObject shpExport(HttpServletRequest request) {
        String canary = required(request, "canary");
        JSON data;
        try {
            data = (JSON) JSON.parse(required(request, "data"));
        } catch (RuntimeException e) {
            throw fail("参数[data]不是GeoJSON");
        }
        List<JSONObject> geoms = new ArrayList<>();
        if (data instanceof JSONArray) {
            ((JSONArray) data).forEach(f -> geoms.add(geometry(f)));
        } else if ("FeatureCollection".equals(((JSONObject) data).getString("type"))) {
            ((JSONObject) data).getJSONArray("features").forEach(f -> geoms.add(geometry(f)));
        } else {
            geoms.add(geometry(data));
        }
        Set<String> types = new LinkedHashSet<>();
        List<double[]> pts = new ArrayList<>();
        for (JSONObject g : geoms) {
            types.add(g.getString("type"));
            pts.addAll(positions(g.getJSONArray("coordinates")));
        }
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        o.put("canary", canary);
        o.put("srs", p(request, "geoSRS"));
        o.put("featureCount", geoms.size());
        o.put("geometryTypes", types);
        o.put("bbox", envelope(pts));
        return o;
    }
}
