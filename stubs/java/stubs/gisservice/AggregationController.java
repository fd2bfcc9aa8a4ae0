// Stand-in for the GIS server (gis-service): aggregation service groups "/aggregation/manager/...".
// Called over HTTP by AggrServiceFeign and in-process by AggrServiceImpl through RequestHandler with the
// positional args (action, request, response) and (servicegroup, action, request, response).
package stubs.gisservice;

import static stubs.gisservice.GisServerState.boolParam;
import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisServerState.json;
import static stubs.gisservice.GisParams.ok;
import static stubs.gisservice.GisServerState.p;
import static stubs.gisservice.GisServerState.required;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo.SubService;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import stubs.gisservice.GisParams.StubError;

@RestController
public class AggregationController {

    private final GisServerState state;

    public AggregationController(GisServerState state) {
        this.state = state;
    }

    @RequestMapping("/aggregation/manager/{action}")
    public synchronized KqGisServiceRespEntity<?> groups(@PathVariable String action, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            switch (action) {
                case "addservicegroup":
                    return ok(add(request));
                case "deleteservicegroup":
                    return ok(delete(request));
                case "getservicegrouplist":
                    return ok(JSON.parseArray(JSON.toJSONString(state.groups.values())));
                default:
                    throw fail("不支持的操作: " + action);
            }
        } catch (StubError e) {
            return err(e.getMessage());
        }
    }

    @RequestMapping("/aggregation/manager/{servicegroup}/{action}")
    public synchronized KqGisServiceRespEntity<?> group(@PathVariable String servicegroup, @PathVariable String action,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            AggrServiceInfo g = find(servicegroup);
            switch (action) {
                case "getinfo":
                    return ok(json(g));
                case "addservice":
                    return ok(addSub(g, request));
                case "pauseservice":
                case "resumeservice":
                    SubService s = sub(g, required(request, "service_guid"));
                    s.setState("pauseservice".equals(action) ? "paused" : "started");
                    return ok("子服务[" + s.getService_guid() + "]已" + s.getState());
                case "deleteservice":
                    g.getServices().remove(sub(g, required(request, "service_guid")));
                    return ok("子服务已删除");
                default:
                    throw fail("不支持的操作: " + action);
            }
        } catch (StubError e) {
            return err(e.getMessage());
        }
    }

    /** 按名称或 group_guid 查服务组 */
    private AggrServiceInfo find(String nameOrGuid) {
        AggrServiceInfo g = state.groups.get(nameOrGuid);
        if (g == null) {
            g = state.groups.values().stream().filter(x -> x.getName().equals(nameOrGuid)).findFirst().orElse(null);
        }
        if (g == null) {
            throw fail("聚合服务[" + nameOrGuid + "]不存在");
        }
        return g;
    }

    private static SubService sub(AggrServiceInfo g, String guid) {
        return g.getServices().stream().filter(s -> s.getService_guid().equals(guid)).findFirst()
                .orElseThrow(() -> fail("子服务[" + guid + "]不存在"));
    }

    private String add(HttpServletRequest request) {
        String name = required(request, "servicename", "serviceName", "name");
        if (state.groups.values().stream().anyMatch(g -> g.getName().equals(name))) {
            throw fail("聚合服务[" + name + "]已存在");
        }
        AggrServiceInfo g = new AggrServiceInfo();
        g.setGroup_guid(IdUtil.fastSimpleUUID());
        g.setName(name);
        g.setAliasname(p(request, "aliasname", "aliasName"));
        g.setDescription(p(request, "description"));
        g.setServiceTags(GisServerState.list(request, "serviceTags"));
        g.setServices(new ArrayList<>());
        state.groups.put(g.getGroup_guid(), g);
        return g.getGroup_guid();
    }

    private String delete(HttpServletRequest request) {
        String guid = p(request, "group_guid");
        AggrServiceInfo g = find(guid != null ? guid : required(request, "serviceName", "servicename"));
        if (!g.getServices().isEmpty() && !boolParam(request, "forcedelete")) {
            throw fail("聚合服务[" + g.getName() + "]下还有" + g.getServices().size() + "个子服务");
        }
        state.groups.remove(g.getGroup_guid());
        return "聚合服务[" + g.getName() + "]已删除";
    }

    private Object addSub(AggrServiceInfo g, HttpServletRequest request) {
        String url = required(request, "service_url");
        if (!StrUtil.startWithAny(url, "http://", "https://")) {
            throw fail("service_url不是http地址: " + url);
        }
        if (g.getServices().stream().anyMatch(s -> s.getService_url().equals(url))) {
            throw fail("子服务[" + url + "]已在聚合服务中");
        }
        SubService s = new SubService();
        s.setService_guid(IdUtil.fastSimpleUUID());
        s.setService_url(url);
        s.setAliasname(p(request, "aliasname", "aliasName"));
        s.setDescription(p(request, "description"));
        s.setMetersperdegree(p(request, "metersperdegree"));
        s.setState("started");
        g.getServices().add(s);
        return json(g);
    }
}
