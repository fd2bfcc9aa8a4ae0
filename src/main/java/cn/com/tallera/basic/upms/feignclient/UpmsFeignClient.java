/*
 * Implements IUpmsService by forwarding to the UpmsServiceFeign proxy. It is registered only when
 * spring.cloud.consul.enabled is "true"; UpmsServiceImpl covers the "false" value of the same
 * property. Most methods pass results straight through. isRootUser turns an UpmsRV into a boolean,
 * getSysParamConfigureByKeys pulls the "data" array out of the map, and checkLoginValidateCode
 * reduces the map's "data" entry to a boolean. Failed calls arrive here as the fallback factory's
 * empty or failure values, not as exceptions.
 */
package cn.com.tallera.basic.upms.feignclient;

import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.basic.upms.feign.UpmsServiceFeign;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.model.UpmsRV;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 权限接口
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class UpmsFeignClient implements IUpmsService {

    private static final Logger log = LoggerFactory.getLogger(UpmsFeignClient.class);

    /**
     * Feign proxy built from UpmsServiceFeign. Its fallback values flow through the methods below
     * unchanged, except where a method reads "data".
     */
    @Autowired
    private UpmsServiceFeign upmsServiceFeign;

    @Override
    public Map<String, Object> login(LoginData loginData) {
        return upmsServiceFeign.login(loginData);
    }

    @Override
    public Map<String, Object> logout(String cclientCode) {
        return upmsServiceFeign.logout(cclientCode);
    }

    @Override
    public Map<String, Object> getPersonnelById(Map<String, Object> map) {
        return upmsServiceFeign.getPersonnelById(map);
    }

    @Override
    public Map<String, Object> getAllInfoByPersonnelId(Map<String, Object> map) {
        return upmsServiceFeign.getAllInfoByPersonnelId(map);
    }

    @Override
    public Map<String, Object> getUserList(Map<String, Object> map) {
        return upmsServiceFeign.getUserList(map);
    }

    @Override
    public Map<String, Object> authorize(Map<String, Object> map) {
        return upmsServiceFeign.authorize(map);
    }

    @Override
    public ResponseMessageDto getLogList(Map<String, Object> map) {
        return upmsServiceFeign.getLogList(map);
    }

    @Override
    public boolean isRootUser(String uaToken, String tenantCode) {
        // Uses the tenant-aware endpoint /user/isRoot.
        UpmsRV<Boolean> rv = upmsServiceFeign.isRootUser(uaToken,tenantCode);
        // Any non-success result, including the fallback's UpmsRV.FAIL, returns false before the
        // data is read, so only successful responses are logged.
        if (UpmsRV.isNotSuccess(rv)) {
            return false;
        }
        log.info( "### feign result of check is [ {} ]", JSONUtil.toJsonStr(rv));
        // The Boolean from getData is auto-unboxed into the primitive return value.
        return rv.getData();

    }
    @Override
    public boolean isRootUser(String uaToken) {
        // Uses the /user/isSystemAdmin endpoint and otherwise follows the same rules as the
        // overload above.
        UpmsRV<Boolean> rv = upmsServiceFeign.isRootUser(uaToken);
        if (UpmsRV.isNotSuccess(rv)) {
            return false;
        }
        log.info( "### feign result of check is [ {} ]", JSONUtil.toJsonStr(rv));
        return rv.getData();
    }

    @Override
    public JSONArray getSysParamConfigureByKeys(String keys, String cclientCode) {
        // StrUtil.isEmpty is true for both null and "". For example, a null client code is sent as
        // "serverManager".
        if (StrUtil.isEmpty(cclientCode)) {
            cclientCode = "serverManager";
        }
        // Wraps the returned map in a fastjson JSONObject to read "data" as a JSONArray. An empty
        // fallback map yields null.
        return new JSONObject(upmsServiceFeign.getSysParamConfigureByKeys(keys, cclientCode)).getJSONArray("data");
    }

    @Override
    public byte[] loginValidateCode() {
        return upmsServiceFeign.loginValidateCode();
    }

    @Override
    public boolean checkLoginValidateCode(String validateCode) {
        // Only a Boolean TRUE under "data" counts as valid; a missing key, null or any other value
        // gives false.
        return Boolean.TRUE.equals(upmsServiceFeign.checkLoginValidateCode(validateCode).get("data"));
    }

    @Override
    public ResponseMessageDto getRoot(String uaToken) {
        return upmsServiceFeign.getRoot(uaToken);
    }
}
