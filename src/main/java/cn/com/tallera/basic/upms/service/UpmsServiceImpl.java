/*
 * Calls the user and authorisation HTTP endpoints directly with Hutool HttpUtil, used when
 * spring.cloud.consul.enabled is "false". Each method formats a URL template with the scheme,
 * authHost and path, sends form or query parameters, and passes the body text to handleResult.
 * handleResult returns the parsed JSON only when its status equals the success code and otherwise
 * throws KqException. Unlike the Feign variant, failures therefore surface as exceptions instead
 * of empty results. loginValidateCode is the only method that skips handleResult and returns raw
 * bytes.
 */
package cn.com.tallera.basic.upms.service;

import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.httpclient.KqHttpClient;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.com.tallera.common.model.UpmsRV;
import cn.com.tallera.common.util.CommonUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 调用http接口 调用用户接口
 **/
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class UpmsServiceImpl implements IUpmsService {
    private static final Logger log = LoggerFactory.getLogger(UpmsServiceImpl.class);
    @Value("${AUTH_HOST:127.0.0.1:8889}")
    private String authHost;
    /**
     * Has no leading slash because each template supplies the "/" between host and path.
     */
    String path = "kqgis-uims-auth-server";
    String httpHead = "http://";

    @Autowired
    KqHttpClient kqHttpClient;

    @Autowired
    RequestHandler requestHandler;

    public String LOGIN_URL = "%s%s/%s/login";
    public String LOGOUT_URL = "%s%s/%s/logout";
    public String GET_PERSONNEL_BY_ID_URL = "%s%s/%s/user/select/getPersonnelById";
    public String GET_ALL_INFO_BY_PERSONNEL_ID_URL = "%s%s/%s/user/select/getAllInfoByPersonnelId";
    public String GET_USER_LIST_URL = "%s%s/%s/user/select/getUserList";
    public String AUTHORIZE_URL = "%s%s/%s/oauth/authorize";
    public String GET_LOG_LIST_URL = "%s%s/%s/syslog/getLogList";
    public String IS_ROOT = "%s%s/%s/user/isRoot";
    public String IS_ROOT_USER_URL = "%s%s/%s/user/isSystemAdmin";
    public String GET_SYS_PARAMCONFIGURE_BY_KEYS = "%s%s/%s/paramConfigure/select/getSysParamConfigureByKeys";
    public String LOGIN_VALIDATE_CODE = "%s%s/%s/user/loginValidateCode";
    public String CHECK_VALIDATE_CODE = "%s%s/%s/user/checkLoginValidateCode";
    public String GET_ROOT = "%s%s/%s/user/getRoot";


    @Override
    public Map<String, Object> login(LoginData loginData) {
        // Converts the login object to a map, encodes it as a URL query-style string and posts
        // that as the body.
        String body = HttpUtil.toParams(CommonUtil.toMap(loginData));
        String result = HttpUtil.post(String.format(LOGIN_URL,httpHead, authHost, path), body);
        return handleResult(result, "login");
    }

    @Override
    public Map<String, Object> logout(String cclientCode) {
        // Builds the body by hand as a single form field.
        String body = "cclientCode=" + cclientCode;
        String result = HttpUtil.post(String.format(LOGOUT_URL,httpHead, authHost, path), body);
        return handleResult(result, "logout");
    }

    @Override
    public Map<String, Object> getPersonnelById(Map<String, Object> map) {
        // HttpUtil.get appends the map's entries to the URL as query parameters.
        String result = HttpUtil.get(String.format(GET_PERSONNEL_BY_ID_URL,httpHead, authHost, path), map);
        return handleResult(result, "getPersonnelById");
    }

    @Override
    public Map<String, Object> getAllInfoByPersonnelId(Map<String, Object> map) {
        String result = HttpUtil.get(String.format(GET_ALL_INFO_BY_PERSONNEL_ID_URL,httpHead, authHost, path), map);
        return handleResult(result, "getAllInfoByPersonnelId");
    }

    @Override
    public Map<String, Object> getUserList(Map<String, Object> map) {
        String result = HttpUtil.get(String.format(GET_USER_LIST_URL,httpHead, authHost, path), map);
        return handleResult(result, "getUserList");
    }

    @Override
    public Map<String, Object> authorize(Map<String, Object> map) {
        String result = HttpUtil.get(String.format(AUTHORIZE_URL,httpHead, authHost, path), map);
        return handleResult(result, "authorize");
    }

    @Override
    public ResponseMessageDto getLogList(Map<String, Object> map) {
        String result = HttpUtil.get(String.format(GET_LOG_LIST_URL,httpHead, authHost, path), map);
        JSONObject jsonObject = handleResult(result, "getLogList");
        // handleResult has already confirmed success, so the whole response, including its status,
        // is mapped onto ResponseMessageDto.
        return jsonObject.toJavaObject(ResponseMessageDto.class);
    }

    @Override
    public boolean isRootUser(String uaToken,String tenantCode) {
        // Hutool's MapUtil.of returns a mutable HashMap, which the next line depends on when it
        // adds the tenant.
        Map<String, Object> map = MapUtil.of("ua_token", uaToken);
        // The tenant is sent under the parameter name key_current_tenant_code.
        map.put("key_current_tenant_code",tenantCode);
        String result = HttpUtil.get(String.format(IS_ROOT,httpHead, authHost, path), map);
        JSONObject jsonObject = handleResult(result, "isRootUser");
        // Raw-type conversion, so the type of data inside is whatever fastjson produced from the
        // JSON.
        UpmsRV<Boolean> rv = jsonObject.toJavaObject(UpmsRV.class);
        // A non-success UpmsRV gives false, even though handleResult already accepted the outer
        // status.
        if (UpmsRV.isNotSuccess(rv)) {
            return false;
        }
        log.info( "### feign result of check is [ {} ]",JSON.toJSONString(rv));
        return rv.getData();
    }
    @Override
    public boolean isRootUser(String uaToken) {
        Map<String, Object> map = MapUtil.of("ua_token", uaToken);
        String result = HttpUtil.get(String.format(IS_ROOT_USER_URL,httpHead, authHost, path), map);
        JSONObject jsonObject = handleResult(result, "isRootUser");
        UpmsRV<Boolean> rv = jsonObject.toJavaObject(UpmsRV.class);
        if (UpmsRV.isNotSuccess(rv)) {
            return false;
        }
        log.info( "### feign result of check is [ {} ]",JSON.toJSONString(rv));
        return rv.getData();
    }

    @Override
    public JSONArray getSysParamConfigureByKeys(String keys,String cclientCode) {
        Map<String, Object> map = MapUtil.of("ckey", keys);
        // Null or empty client code falls back to "serverManager", matching UpmsFeignClient.
        if(StrUtil.isEmpty(cclientCode)){
            cclientCode = "serverManager";
        }
        map.put("cclientCode",cclientCode);
        String url = String.format(GET_SYS_PARAMCONFIGURE_BY_KEYS, httpHead, authHost, path);
        JSONObject jsonObject = handleResult(HttpUtil.get(url, map),"getSysParamConfigureByKeys");
        // Returns null when the response has no "data" array.
        return jsonObject.getJSONArray("data");
    }

    @Override
    public byte[] loginValidateCode() {
        String url = String.format(LOGIN_VALIDATE_CODE,httpHead, authHost, path);
        // Returns the response body as bytes without any status check.
        return HttpUtil.downloadBytes(url);
    }

    @Override
    public boolean checkLoginValidateCode(String validateCode) {
        Map<String, Object> map = MapUtil.of("validateCode", validateCode);
        String url = String.format(CHECK_VALIDATE_CODE, httpHead, authHost, path);
        JSONObject jsonObject = handleResult(HttpUtil.get(url, map),"checkLoginValidateCode");
        // A missing or null "data" gives false.
        return Boolean.TRUE.equals(jsonObject.getBoolean("data"));
    }

    @Override
    public ResponseMessageDto getRoot(String uaToken) {
        Map<String, Object> map = MapUtil.of("ua_token", uaToken);
        String result = HttpUtil.get(String.format(GET_ROOT,httpHead, authHost, path), map);
        JSONObject jsonObject = handleResult(result, "getRoot");
        return jsonObject.toJavaObject(ResponseMessageDto.class);
    }

    /**
     * Parses the body and accepts it only if the Integer "status" equals the success code. Using
     * equals means a missing status also fails. Otherwise it throws KqException with the
     * BAD_REQUEST code and a message built from the method name and "title". For example, a failed
     * login whose title is "x" throws "login error：x".
     */
    private JSONObject handleResult(String result, String methodName) {
        JSONObject json = JSON.parseObject(result);
        if (KqRespEntity.SUCCESS.getCode().equals(json.getInteger("status"))) {
            return json;
        }
        String message = String.format("%s error：%s", methodName, json.get("title"));
        throw new KqException(KqRespCode.BAD_REQUEST.getCode(), message);
    }

}
