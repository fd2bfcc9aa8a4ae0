/*
 * Stand-in for gis-manager's callback, cluster and service-info endpoints (gismanager/feign/CallbackGISServiceFeign,
 * gismanager/GisClusterFeignService, gismanager/ServiceInfoFeignService). The callbacks keep services (per GIS
 * node), folders and permissions in memory; the cluster and service-info queries report them.
 * The callback handlers are also invoked in-process by gismanager/service/CallbackGISServiceImpl through
 * RequestHandler, reflectively with positional args: their Java parameter lists are those args.
 * Tokens are checked against the auth stand-in of the same JVM (stubs.auth.AuthController).
 * Permission for the login name "anonymous" is the anonymous permission of a service.
 */
package stubs.gismanager;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.KqRespEntityAdapterToStandard;
import cn.com.tallera.common.model.KqServiceRegInfo;
import cn.com.tallera.common.model.KqTokenCheckResult;
import cn.com.tallera.common.model.inner.ServiceInfoInner;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

import stubs.auth.AuthController;

@RestController
public class GisManagerController {

    static final String ANONYMOUS = "anonymous";

    /** a GIS service known to gis-manager */
    static class Service {
        String name;
        String owner;
        Integer cid;
        String serviceType;
        List<String> tags = new ArrayList<>();
        boolean registerNode;
        long createTime = System.currentTimeMillis();
        Long propsUpdateTime;
        final Set<String> nodeUrls = new LinkedHashSet<>();
        final Set<String> users = new LinkedHashSet<>();
    }

    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> folders = new LinkedHashMap<>();

    // ---------------- callbacks (CallbackGISServiceFeign / CallbackGISServiceImpl) ----------------

    @PostMapping("/v2/cluster/services")
    public synchronized KqRespEntity<Boolean> save(@RequestParam String serviceName, @RequestParam String owner,
                                                   @RequestParam Integer cid, @RequestParam String nodeUrl) {
        if (StrUtil.hasBlank(serviceName, nodeUrl)) {
            return error("serviceName 和 nodeUrl 不能为空");
        }
        Service s = services.computeIfAbsent(serviceName, n -> new Service());
        s.name = serviceName;
        s.owner = owner;
        s.cid = cid;
        s.nodeUrls.add(nodeUrl);
        return KqRespEntity.success(true);
    }

    @PutMapping("/v2/cluster/services/props")
    public synchronized KqRespEntity<Boolean> updateProps(@RequestParam String serviceName, @RequestParam String nodeUrl) {
        Service s = services.get(serviceName);
        if (s == null || !s.nodeUrls.contains(nodeUrl)) {
            return error("服务不存在: " + serviceName + " @ " + nodeUrl);
        }
        s.propsUpdateTime = System.currentTimeMillis();
        return KqRespEntity.success(true);
    }

    @DeleteMapping("/v2/cluster/services")
    public synchronized KqRespEntity<Boolean> remove(@RequestParam String serviceName, @RequestParam String nodeUrl) {
        Service s = services.get(serviceName);
        if (s == null || !s.nodeUrls.remove(nodeUrl)) {
            return error("服务不存在: " + serviceName + " @ " + nodeUrl);
        }
        if (s.nodeUrls.isEmpty()) {
            services.remove(serviceName);
        }
        return KqRespEntity.success(true);
    }

    @PostMapping("/v2/cluster/folders")
    public synchronized KqRespEntity<Boolean> addFolder(@RequestParam String folderName,
                                                        @RequestParam(required = false) String aliasName,
                                                        @RequestParam(required = false) String description,
                                                        @RequestParam String nodeUrl) {
        if (StrUtil.isBlank(folderName) || folders.containsKey(folderName)) {
            return error("目录已存在或名称为空: " + folderName);
        }
        Map<String, String> folder = new LinkedHashMap<>();
        folder.put("folderName", folderName);
        folder.put("nodeUrl", nodeUrl);
        folders.put(folderName, folder);
        return updateFolder(folderName, aliasName, description);
    }

    @PutMapping("/v2/cluster/folders")
    public synchronized KqRespEntity<Boolean> updateFolder(@RequestParam String folderName,
                                                           @RequestParam(required = false) String aliasName,
                                                           @RequestParam(required = false) String description) {
        Map<String, String> folder = folders.get(folderName);
        if (folder == null) {
            return error("目录不存在: " + folderName);
        }
        folder.put("aliasName", aliasName);
        folder.put("description", description);
        return KqRespEntity.success(true);
    }

    @DeleteMapping("/v2/cluster/folders")
    public synchronized KqRespEntity<Boolean> removeFolder(@RequestParam String folderName, @RequestParam String nodeUrl) {
        if (folders.remove(folderName) == null) {
            return error("目录不存在: " + folderName);
        }
        return KqRespEntity.success(true);
    }

    /** grants loginName the service and records its type and tags; answers "serviceName:loginName" */
    @PostMapping("/permission/user-resource-permission/loginName")
    public synchronized KqRespEntity<String> savePermission(@RequestParam String serviceName,
                                                            @RequestParam String serviceType,
                                                            @RequestParam String loginName,
                                                            @RequestParam(required = false) String uaToken,
                                                            @RequestParam(required = false) List<String> serviceTags,
                                                            @RequestParam(required = false, defaultValue = "false") boolean isRegisterNode) {
        Service s = services.get(serviceName);
        if (s == null || StrUtil.isBlank(loginName)) {
            return error("服务不存在或用户为空: " + serviceName);
        }
        s.serviceType = serviceType;
        s.tags = serviceTags == null ? new ArrayList<>() : new ArrayList<>(serviceTags);
        s.registerNode = isRegisterNode;
        s.users.add(loginName);
        return KqRespEntity.success(serviceName + ":" + loginName);
    }

    // ---------------- cluster queries (GisClusterFeignService) ----------------

    /** the GIS nodes that reported services */
    @GetMapping("/gisservers")
    public synchronized KqRespEntity<List<String>> getServerList() {
        return KqRespEntity.success(new ArrayList<>(nodeUrls()));
    }

    /** per service and node: UP when the node answers HTTP, else DOWN */
    @GetMapping("/servicesCheckHealth")
    public KqRespEntity<List<Map<String, Object>>> servicesCheckHealth(@RequestParam(required = false) String serviceName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Service s : find(serviceName)) {
            for (String nodeUrl : s.nodeUrls) {
                Map<String, Object> health = new LinkedHashMap<>();
                health.put("serviceName", s.name);
                health.put("nodeUrl", nodeUrl);
                health.put("status", answers(nodeUrl) ? "UP" : "DOWN");
                result.add(health);
            }
        }
        return KqRespEntity.success(result);
    }

    @GetMapping("/services/{serviceName}/props")
    public synchronized KqRespEntity<Map<String, Object>> queryServiceProps(@PathVariable String serviceName) {
        Service s = services.get(serviceName);
        if (s == null) {
            return error("服务不存在: " + serviceName);
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("name", s.name);
        props.put("serviceType", s.serviceType);
        props.put("owner", s.owner);
        props.put("url", serviceUrl(s));
        props.put("createTime", s.createTime);
        Map<String, Object> more = new LinkedHashMap<>();
        more.put("cid", s.cid);
        more.put("nodeUrls", s.nodeUrls);
        more.put("serviceTags", s.tags);
        more.put("propsUpdateTime", s.propsUpdateTime);
        props.put("properties", more);
        return KqRespEntity.success(props);
    }

    /** one registration per GIS node: instanceId host:port, tags of its services, nodeType register/node */
    @GetMapping("/nodes/info")
    public synchronized KqRespEntity<List<KqServiceRegInfo>> getServiceRegInfo(@RequestParam(required = false) String serviceName,
                                                                               @RequestParam(required = false) String serviceAlias,
                                                                               @RequestParam(required = false) String instanceId,
                                                                               @RequestParam(required = false) String[] tags,
                                                                               @RequestParam(required = false) String nodeType) {
        List<KqServiceRegInfo> result = new ArrayList<>();
        for (String nodeUrl : nodeUrls()) {
            List<Service> onNode = services.values().stream().filter(s -> s.nodeUrls.contains(nodeUrl))
                    .collect(Collectors.toList());
            URI uri = URI.create(nodeUrl);
            KqServiceRegInfo info = new KqServiceRegInfo();
            info.setServiceName("gis-service");
            info.setServiceAlias("GIS服务");
            info.setInstanceId(uri.getHost() + ":" + uri.getPort());
            info.setHost(uri.getHost());
            info.setPort(uri.getPort());
            info.setUrl(nodeUrl);
            info.setTags(onNode.stream().flatMap(s -> s.tags.stream()).distinct().collect(Collectors.toList()));
            info.setNodeType(onNode.stream().anyMatch(s -> s.registerNode) ? "register" : "node");
            if ((serviceName == null || serviceName.equals(info.getServiceName()))
                    && (serviceAlias == null || serviceAlias.equals(info.getServiceAlias()))
                    && (instanceId == null || instanceId.equals(info.getInstanceId()))
                    && (tags == null || info.getTags().containsAll(Arrays.asList(tags)))
                    && (nodeType == null || nodeType.equals(info.getNodeType()))) {
                result.add(info);
            }
        }
        return KqRespEntity.success(result);
    }

    /** the types of the known services */
    @GetMapping("/servicetype")
    public synchronized KqRespEntity<List<Map<String, String>>> getAllServiceType(@RequestParam(defaultValue = "true") Boolean userLang) {
        List<Map<String, String>> types = services.values().stream().map(s -> s.serviceType)
                .filter(StrUtil::isNotBlank).distinct().map(t -> {
                    Map<String, String> type = new LinkedHashMap<>();
                    type.put("name", t);
                    type.put("aliasname", t);
                    return type;
                }).collect(Collectors.toList());
        return KqRespEntity.success(types);
    }

    @GetMapping("/user/tokeninfo")
    public KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> getUserInfoByToken(@RequestParam String authToken) {
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(tokenCheck(authToken, null)));
    }

    @GetMapping("/permission/anonymous-permission")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<JSONObject>> getAnonymousPermission(@RequestParam String serviceName) {
        Service s = services.get(serviceName);
        if (s == null) {
            return KqRespEntityAdapterToStandard.adapterTo(error("服务不存在: " + serviceName));
        }
        JSONObject permission = new JSONObject();
        permission.put("serviceName", serviceName);
        permission.put("anonymous", s.users.contains(ANONYMOUS));
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(permission));
    }

    /** may the token's user view the service: owner or granted by savePermission (or anonymous) */
    @GetMapping("/permission/view-service-detail/check")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<KqTokenCheckResult>> check(@RequestParam String authToken,
                                                                                              @RequestParam String serviceName) {
        Service s = services.get(serviceName);
        if (s == null) {
            return KqRespEntityAdapterToStandard.adapterTo(error("服务不存在: " + serviceName));
        }
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(tokenCheck(authToken, s)));
    }

    /** service name -> URL (first node), of the given type or all */
    @GetMapping("/services/service-url")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<Map<String, String>>> getServiceUrl(@RequestParam(required = false) String serviceType) {
        Map<String, String> urls = new LinkedHashMap<>();
        services.values().stream().filter(s -> serviceType == null || serviceType.equals(s.serviceType))
                .forEach(s -> urls.put(s.name, serviceUrl(s)));
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(urls));
    }

    @GetMapping("/services/isGisServiceExistInSelfDb")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<Boolean>> isGisServiceExistInSelfDb(@RequestParam String serviceName) {
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(services.containsKey(serviceName)));
    }

    // ---------------- service info (ServiceInfoFeignService, path /service) ----------------

    /** one entry per node the service is on */
    @GetMapping("/service/serviceInfoInner")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<List<ServiceInfoInner>>> serviceInfoInner(@RequestParam String serviceName) {
        Service s = services.get(serviceName);
        if (s == null) {
            return KqRespEntityAdapterToStandard.adapterTo(error("服务不存在: " + serviceName));
        }
        List<ServiceInfoInner> result = s.nodeUrls.stream().map(nodeUrl -> {
            ServiceInfoInner info = new ServiceInfoInner();
            info.setServiceName(s.name);
            info.setServiceType(s.serviceType);
            info.setOwner(s.owner);
            info.setCid(s.cid == null ? null : String.valueOf(s.cid));
            info.setNodeUrl(nodeUrl);
            info.setServiceTags(s.tags);
            return info;
        }).collect(Collectors.toList());
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(result));
    }

    @GetMapping("/service/nodeOwner")
    public synchronized KqRespEntityAdapterToStandard<KqRespEntity<String>> getServiceOwner(@RequestParam String serviceName) {
        Service s = services.get(serviceName);
        if (s == null) {
            return KqRespEntityAdapterToStandard.adapterTo(error("服务不存在: " + serviceName));
        }
        return KqRespEntityAdapterToStandard.adapterTo(KqRespEntity.success(s.owner));
    }

    // ---------------- helpers ----------------

    private static <T> KqRespEntity<T> error(String msg) {
        return KqRespEntity.makeResp(KqRespCode.BAD_REQUEST, msg, null);
    }

    private synchronized List<Service> find(String serviceName) {
        return services.values().stream().filter(s -> serviceName == null || serviceName.equals(s.name))
                .collect(Collectors.toList());
    }

    private Set<String> nodeUrls() {
        Set<String> urls = new LinkedHashSet<>();
        services.values().forEach(s -> urls.addAll(s.nodeUrls));
        return urls;
    }

    private static String serviceUrl(Service s) {
        return s.nodeUrls.isEmpty() ? null : s.nodeUrls.iterator().next() + "/rest/services/" + s.name;
    }

    private static boolean answers(String url) {
        try {
            HttpRequest.get(url).timeout(1000).execute().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static KqTokenCheckResult tokenCheck(String token, Service service) {
        JSONObject user = AuthController.userOfToken(token);
        KqTokenCheckResult result = new KqTokenCheckResult();
        result.setValid(user != null);
        if (user != null) {
            result.setUserId(user.getString("id"));
            result.setLoginName(user.getString("loginName"));
            result.setUserName(user.getString("userName"));
        }
        if (service != null) {
            result.setServiceName(service.name);
            result.setPermitted(service.users.contains(ANONYMOUS) || user != null
                    && (user.getString("loginName").equals(service.owner) || service.users.contains(user.getString("loginName"))));
        }
        return result;
    }

    /** over HTTP an answer whose code is not 200 goes out with its status (4xx), as gis-manager answers errors */
    @RestControllerAdvice(assignableTypes = GisManagerController.class)
    public static class ErrorStatusAdvice implements ResponseBodyAdvice<Object> {
        @Override
        public boolean supports(MethodParameter returnType, Class converterType) {
            return true;
        }

        @Override
        public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType contentType, Class converterType,
                                      ServerHttpRequest request, ServerHttpResponse response) {
            Object entity = body instanceof KqRespEntityAdapterToStandard ? ((KqRespEntityAdapterToStandard<?>) body).getResult() : body;
            if (entity instanceof KqRespEntity && ((KqRespEntity<?>) entity).getStatus() != null
                    && !Integer.valueOf(KqRespCode.SUCCESS.getCode()).equals(((KqRespEntity<?>) entity).getCode())) {
                response.setStatusCode(HttpStatus.valueOf(((KqRespEntity<?>) entity).getStatus()));
            }
            return body;
        }
    }
}
