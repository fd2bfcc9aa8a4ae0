// Stand-in for the GIS server's (KQGIS, gis-service) server-info endpoints: scale config import/export
// (/scaleFile/* as the Feign side calls, /scaleconfig/* as OtherServiceImpl calls), registry address
// (/rest/regaddr), cluster check (/rest/cluster), gateway host (/rest/getGatewayHostInServer) and version
// (/manager/services/getversion). Exported scale files are written under the FileController root (scaleconfig/).
package stubs.gisservice;

import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.ok;

import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqScaleFileModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.kanq.service.ScaleModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class OtherController {

    private static final double DEFAULT_DPI = 96;
    private final String startTime = DateUtil.formatDateTime(new Date());

    @Autowired
    FileController fileController;
    @Autowired
    Environment env;

    @Value("${kqgis.gateway-host:127.0.0.1:8000}")
    String gatewayHost;
    @Value("${kqgis.version:1.0.0}")
    String version;
    @Value("${kqgis.register-ip:127.0.0.1}")
    String registerIp;

    /** 答复放在 message 里（两侧都从 message 取：Feign 直接取，进程内 RequestHandler 把它挪到 result） */
    private static String reply(KqGisServiceRespCode code, String message) {
        JSONObject json = new JSONObject(true);
        json.put("resultcode", code.getCode());
        json.put("message", message);
        return json.toJSONString();
    }

    /** 导入比例尺配置文件：JSON，{"dpi":..,"scale":[..]} 或数组；每级为比例尺数值或 {level,scale,resolution} */
    @RequestMapping({"/scaleFile/upload", "/scaleconfig/upload"})
    public String importScaleConfig(@RequestPart("dataFile") MultipartFile dataFile) {
        try {
            String text = dataFile == null ? "" : new String(dataFile.getBytes(), StandardCharsets.UTF_8);
            if (StrUtil.isBlank(text)) {
                return reply(KqGisServiceRespCode.ERROR, "比例尺配置文件为空");
            }
            Object json = JSON.parse(text);
            double dpi = DEFAULT_DPI;
            JSONArray levels = null;
            if (json instanceof JSONObject) {
                dpi = ((JSONObject) json).getDoubleValue("dpi") > 0 ? ((JSONObject) json).getDoubleValue("dpi") : dpi;
                levels = ((JSONObject) json).getJSONArray("scale");
            } else if (json instanceof JSONArray) {
                levels = (JSONArray) json;
            }
            if (levels == null || levels.isEmpty()) {
                return reply(KqGisServiceRespCode.ERROR, "比例尺配置文件中没有比例尺");
            }
            List<KqScaleFileModel> list = new ArrayList<>();
            for (int i = 0; i < levels.size(); i++) {
                Object o = levels.get(i);
                JSONObject level = o instanceof Number ? new JSONObject() : levels.getJSONObject(i);
                Double scale = o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : level.getDouble("scale");
                if (scale == null || scale <= 0) {
                    return reply(KqGisServiceRespCode.ERROR, "第" + (i + 1) + "级比例尺无效");
                }
                list.add(level(level.getInteger("level") == null ? i : level.getInteger("level"), scale,
                        level.getDouble("resolution") == null ? scale * 0.0254 / dpi : level.getDouble("resolution")));
            }
            JSONObject message = new JSONObject(true);
            message.put("dpi", dpi);
            message.put("scale", list);
            return reply(KqGisServiceRespCode.SUCCESS, message.toJSONString());
        } catch (Exception e) {
            return reply(KqGisServiceRespCode.ERROR, "比例尺配置文件解析失败：" + e.getMessage());
        }
    }

    /** 导出比例尺配置：写到 根目录/scaleconfig/{name}.json，message 为其绝对路径 */
    @RequestMapping({"/scaleFile/export", "/scaleconfig/export"})
    public String exportScaleConfig(@RequestBody ScaleModel scaleModel, HttpServletRequest request) {
        if (scaleModel == null || scaleModel.getScales() == null || scaleModel.getScales().isEmpty()) {
            return reply(KqGisServiceRespCode.ERROR, "比例尺不能为空");
        }
        double dpi = scaleModel.getDpi() == null || scaleModel.getDpi() <= 0 ? DEFAULT_DPI : scaleModel.getDpi();
        List<KqScaleFileModel> list = new ArrayList<>();
        for (int i = 0; i < scaleModel.getScales().size(); i++) {
            Double scale = scaleModel.getScales().get(i);
            if (scale == null || scale <= 0) {
                return reply(KqGisServiceRespCode.ERROR, "第" + (i + 1) + "级比例尺无效");
            }
            list.add(level(i, scale, scale * 0.0254 / dpi));
        }
        String name = StrUtil.blankToDefault(scaleModel.getName(), "scale");
        JSONObject content = new JSONObject(true);
        content.put("name", name);
        content.put("dpi", dpi);
        content.put("scale", list);
        File file = new File(new File(fileController.getRoot(), "scaleconfig"), name + ".json");
        FileUtil.writeString(JSON.toJSONString(content), file, StandardCharsets.UTF_8);
        return reply(KqGisServiceRespCode.SUCCESS, file.getAbsolutePath());
    }

    private static KqScaleFileModel level(int level, double scale, double resolution) {
        KqScaleFileModel m = new KqScaleFileModel();
        m.setLevel(level);
        m.setScale(scale);
        m.setResolution(resolution);
        return m;
    }

    @RequestMapping("/rest/regaddr")
    public KqGisServiceRespEntity<KqServerInfo> getRegAddress() {
        KqServerInfo info = new KqServerInfo();
        info.setIp(registerIp);
        info.setPort(env.getProperty("local.server.port", Integer.class, env.getProperty("server.port", Integer.class, 8080)));
        info.setContextPath(env.getProperty("server.servlet.context-path", ""));
        info.setUrl("http://" + info.getIp() + ":" + info.getPort() + info.getContextPath());
        return ok(info);
    }

    /** 集群检查：给的网关地址是否就是本服务器所在集群的网关 */
    @RequestMapping("/rest/cluster")
    public KqGisServiceRespEntity<Boolean> exist(@RequestParam(required = false) String gatewayAddr) {
        if (StrUtil.isBlank(gatewayAddr)) {
            return err("网关地址不能为空");
        }
        return ok(normalize(gatewayAddr).equalsIgnoreCase(normalize(gatewayHost)));
    }

    private static String normalize(String addr) {
        return StrUtil.removeSuffix(addr.trim().replaceFirst("^(?i)https?://", ""), "/");
    }

    @RequestMapping("/rest/getGatewayHostInServer")
    public KqGisServiceRespEntity<String> getGatewayHostInServer() {
        return ok(gatewayHost);
    }

    @RequestMapping("/manager/services/getversion")
    public KqGisServiceRespEntity<JSONObject> getVersion(@PathVariable(required = false) String action,
                                                         HttpServletRequest request, HttpServletResponse response) {
        KqServerVersion v = new KqServerVersion();
        v.setVersion(version);
        v.setBuildTime(startTime);
        return ok((JSONObject) JSON.toJSON(v));
    }
}
