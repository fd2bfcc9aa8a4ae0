/*
 * Stand-in for the uims user/auth server "kqgis-uims-auth-server" (paths called by
 * upms/service/UpmsServiceImpl and upms/feign/UpmsServiceFeign). Users and system parameters come from
 * stubs/auth/auth-server.json; login checks the password (and the validate code when one is sent) and
 * issues a ua_token, logout drops the tokens, the other calls check the token. Every answer is
 * {"status":200|4xx,"title":..,"data":..} with HTTP 200, as the uims server answers.
 */
package stubs.auth;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/kqgis-uims-auth-server")
public class AuthController {

    /** ua_token -> signed-in user; static so the gis-manager stand-in of the same JVM can check tokens */
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();

    private final JSONArray users;
    private final JSONArray params;
    private final Set<String> validateCodes = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> operationLog = new ArrayList<>();
    private volatile String lastValidateCode;

    public AuthController() throws IOException {
        JSONObject config = JSON.parseObject(IoUtil.read(
                new ClassPathResource("stubs/auth/auth-server.json").getInputStream(), StandardCharsets.UTF_8));
        users = config.getJSONArray("users");
        params = config.getJSONArray("params");
    }

    /** the signed-in user (without password) of a token, null when the token is unknown or logged out */
    public static JSONObject userOfToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /** the code of the last validate code image (the image itself cannot be read by a test) */
    public String getLastValidateCode() {
        return lastValidateCode;
    }

    @PostMapping("/login")
    public Map<String, Object> login(HttpServletRequest request) {
        String username = request.getParameter("username");
        String validateCode = request.getParameter("validateCode");
        if (StrUtil.isNotBlank(validateCode) && !validateCodes.remove(validateCode.toUpperCase())) {
            return log(username, "login", resp(400, "验证码错误", null));
        }
        JSONObject user = users.stream().map(u -> (JSONObject) u)
                .filter(u -> u.getString("loginName").equals(username)).findFirst().orElse(null);
        if (user == null || !user.getString("password").equals(request.getParameter("password"))) {
            return log(username, "login", resp(401, "用户名或密码错误", null));
        }
        String token = IdUtil.fastSimpleUUID();
        JSONObject signedIn = withoutPassword(user);
        signedIn.put("cclientCode", request.getParameter("cclientCode"));
        TOKENS.put(token, signedIn);
        JSONObject data = new JSONObject(signedIn);
        data.put("ua_token", token);
        return log(username, "login", resp(200, "登录成功", data));
    }

    /** logout(cclientCode): the library passes the user name (or client code); a ua_token may be sent too */
    @PostMapping("/logout")
    public Map<String, Object> logout(@RequestParam(required = false) String cclientCode,
                                      @RequestParam(name = "ua_token", required = false) String uaToken) {
        int before = TOKENS.size();
        TOKENS.entrySet().removeIf(e -> e.getKey().equals(uaToken)
                || (cclientCode != null && (cclientCode.equals(e.getValue().getString("loginName"))
                        || cclientCode.equals(e.getValue().getString("cclientCode")))));
        int removed = before - TOKENS.size();
        if (removed == 0) {
            return log(cclientCode, "logout", resp(400, "未登录: " + cclientCode, null));
        }
        return log(cclientCode, "logout", resp(200, "退出成功", removed));
    }

    @GetMapping("/user/select/getPersonnelById")
    public Map<String, Object> getPersonnelById(HttpServletRequest request) {
        JSONObject user = userById(firstParam(request, "id", "personnelId", "userId"));
        return user == null ? resp(400, "用户不存在", null) : resp(200, "success", withoutPassword(user));
    }

    @GetMapping("/user/select/getAllInfoByPersonnelId")
    public Map<String, Object> getAllInfoByPersonnelId(HttpServletRequest request) {
        JSONObject user = userById(firstParam(request, "personnelId", "id", "userId"));
        if (user == null) {
            return resp(400, "用户不存在", null);
        }
        JSONObject data = new JSONObject();
        data.put("personnel", withoutPassword(user));
        data.put("tenantCode", user.getString("tenantCode"));
        data.put("roles", user.getBooleanValue("root") ? Arrays.asList("admin", "user") : Arrays.asList("user"));
        data.put("online", TOKENS.values().stream().anyMatch(u -> u.getString("id").equals(user.getString("id"))));
        return resp(200, "success", data);
    }

    /** filters: loginName / userName / keyword (contains), tenantCode; paging: pageNum (1-based), pageSize */
    @GetMapping("/user/select/getUserList")
    public Map<String, Object> getUserList(HttpServletRequest request) {
        String keyword = firstParam(request, "keyword", "loginName", "userName");
        String tenantCode = request.getParameter("tenantCode");
        List<JSONObject> found = users.stream().map(u -> (JSONObject) u)
                .filter(u -> keyword == null || u.getString("loginName").contains(keyword)
                        || u.getString("userName").contains(keyword))
                .filter(u -> tenantCode == null || tenantCode.equals(u.getString("tenantCode")))
                .map(this::withoutPassword).collect(Collectors.toList());
        return resp(200, "success", page(found, request));
    }

    @GetMapping("/oauth/authorize")
    public Map<String, Object> authorize(@RequestParam(name = "ua_token", required = false) String uaToken) {
        JSONObject user = userOfToken(uaToken);
        if (user == null) {
            return resp(401, "token无效或已过期", null);
        }
        JSONObject data = new JSONObject(user);
        data.put("ua_token", uaToken);
        return resp(200, "success", data);
    }

    /** sign-in log of this server; filters loginName, operation; paging pageNum, pageSize */
    @GetMapping("/syslog/getLogList")
    public Map<String, Object> getLogList(HttpServletRequest request) {
        String loginName = request.getParameter("loginName");
        String operation = request.getParameter("operation");
        List<Map<String, Object>> found;
        synchronized (operationLog) {
            found = operationLog.stream()
                    .filter(e -> loginName == null || loginName.equals(e.get("loginName")))
                    .filter(e -> operation == null || operation.equals(e.get("operation")))
                    .collect(Collectors.toList());
        }
        return resp(200, "success", page(found, request));
    }

    /** root of the tenant (key_current_tenant_code from UpmsServiceImpl, tenantCode from the Feign client) */
    @GetMapping("/user/isRoot")
    public Map<String, Object> isRoot(HttpServletRequest request) {
        JSONObject user = userOfToken(request.getParameter("ua_token"));
        if (user == null) {
            return resp(401, "token无效或已过期", null);
        }
        String tenant = firstParam(request, "key_current_tenant_code", "tenantCode");
        return resp(200, "success", user.getBooleanValue("root")
                && (tenant == null || tenant.equals(user.getString("tenantCode"))));
    }

    @GetMapping("/user/isSystemAdmin")
    public Map<String, Object> isSystemAdmin(@RequestParam(name = "ua_token", required = false) String uaToken) {
        JSONObject user = userOfToken(uaToken);
        return user == null ? resp(401, "token无效或已过期", null) : resp(200, "success", user.getBooleanValue("root"));
    }

    @GetMapping("/paramConfigure/select/getSysParamConfigureByKeys")
    public Map<String, Object> getSysParamConfigureByKeys(@RequestParam(required = false) String ckey,
                                                          @RequestParam(required = false) String cclientCode) {
        if (StrUtil.isBlank(ckey)) {
            return resp(400, "ckey 不能为空", null);
        }
        List<String> keys = StrUtil.split(ckey, ',', true, true);
        List<Object> found = params.stream().map(p -> (JSONObject) p)
                .filter(p -> keys.contains(p.getString("ckey")))
                .filter(p -> cclientCode == null || cclientCode.equals(p.getString("cclientCode")))
                .collect(Collectors.toList());
        return resp(200, "success", found);
    }

    /** a real PNG image; its code is accepted once by checkLoginValidateCode or login */
    @GetMapping("/user/loginValidateCode")
    public void loginValidateCode(HttpServletResponse response) throws IOException {
        LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, 4, 20);
        lastValidateCode = captcha.getCode();
        validateCodes.add(captcha.getCode().toUpperCase());
        response.setContentType("image/png");
        captcha.write(response.getOutputStream());
    }

    @GetMapping("/user/checkLoginValidateCode")
    public Map<String, Object> checkLoginValidateCode(@RequestParam(required = false) String validateCode) {
        return resp(200, "success", validateCode != null && validateCodes.remove(validateCode.toUpperCase()));
    }

    @GetMapping("/user/getRoot")
    public Map<String, Object> getRoot(@RequestParam(name = "ua_token", required = false) String uaToken) {
        JSONObject user = userOfToken(uaToken);
        if (user == null) {
            return resp(401, "token无效或已过期", null);
        }
        return users.stream().map(u -> (JSONObject) u).filter(u -> u.getBooleanValue("root"))
                .findFirst().map(u -> resp(200, "success", withoutPassword(u)))
                .orElse(resp(400, "没有系统管理员", null));
    }

    private static Map<String, Object> resp(int status, String title, Object data) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", status);
        resp.put("title", title);
        resp.put("data", data);
        return resp;
    }

    private Map<String, Object> log(String loginName, String operation, Map<String, Object> resp) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("time", System.currentTimeMillis());
        entry.put("loginName", loginName);
        entry.put("operation", operation);
        entry.put("status", resp.get("status"));
        entry.put("title", resp.get("title"));
        synchronized (operationLog) {
            operationLog.add(entry);
        }
        return resp;
    }

    private static Map<String, Object> page(List<?> all, HttpServletRequest request) {
        int pageNum = Math.max(1, Integer.parseInt(StrUtil.blankToDefault(request.getParameter("pageNum"), "1")));
        int pageSize = Integer.parseInt(StrUtil.blankToDefault(request.getParameter("pageSize"), "20"));
        int from = Math.min(all.size(), (pageNum - 1) * pageSize);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", all.size());
        page.put("pageNum", pageNum);
        page.put("pageSize", pageSize);
        page.put("list", all.subList(from, Math.min(all.size(), from + pageSize)));
        return page;
    }

    private JSONObject userById(String id) {
        return users.stream().map(u -> (JSONObject) u).filter(u -> u.getString("id").equals(id))
                .findFirst().orElse(null);
    }

    private JSONObject withoutPassword(JSONObject user) {
        JSONObject copy = new JSONObject(new LinkedHashMap<>(user));
        copy.remove("password");
        return copy;
    }

    private static String firstParam(HttpServletRequest request, String... names) {
        for (String name : names) {
            if (StrUtil.isNotBlank(request.getParameter(name))) {
                return request.getParameter(name);
            }
        }
        return null;
    }
}
