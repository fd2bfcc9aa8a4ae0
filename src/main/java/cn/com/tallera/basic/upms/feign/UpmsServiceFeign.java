package cn.com.tallera.basic.upms.feign;

import cn.com.tallera.basic.config.FeignCustomDecoderConfig;
import cn.com.tallera.basic.upms.IUpmsService;
import cn.com.tallera.common.anno.KqOpenApi;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.UpmsRV;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.hystrix.FallbackFactory;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;

/**
 * 用户模块接口
 */

@ConditionalOnClass({Feign.class, Hystrix.class})
@FeignClient(contextId = "UpmsServiceFeign",
				name = "userAuth",
        		url = "${AUTH_HOST:127.0.0.1}",
        		path = "/kqgis-uims-auth-server",
        		configuration = {FeignCustomDecoderConfig.class},
        		fallbackFactory = UpmsServiceFeign.UpmsFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface UpmsServiceFeign {

    /**
     * 用户登录
     */
    @KqOpenApi(name = "登录", description = "登录")
    @PostMapping(value = "/login", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Map<String, Object> login(@RequestPart IUpmsService.LoginData data);

    /**
     * 退出登录
     */
    @PostMapping("/logout")
    @KqOpenApi(name = "退出登录", description = "退出登录")
    public Map<String, Object> logout(@RequestParam String cclientCode);

    /**
     * 根据键查询系统参数
     */
    @GetMapping("/paramConfigure/select/getSysParamConfigureByKeys")
    @KqOpenApi(name = "查询系统参数", description = "查询系统参数")
    public Map<String, Object> getSysParamConfigureByKeys(@RequestParam String ckey, @RequestParam String cclientCode);

    /**
     * 登录验证码图片
     */
    @GetMapping("/user/loginValidateCode")
    @KqOpenApi(name = "登录验证码", description = "登录验证码")
    public byte[] loginValidateCode();

    /**
     * 校验登录验证码
     */
    @GetMapping("/user/checkLoginValidateCode")
    @KqOpenApi(name = "校验登录验证码", description = "校验登录验证码")
    public Map<String, Object> checkLoginValidateCode(@RequestParam String validateCode);

    /**
     * 根据用户id获取用户信息
     */
    @GetMapping("user/select/getPersonnelById")
    @KqOpenApi(name = "获取用户信息", description = "获取用户信息")
    public Map<String, Object> getPersonnelById(@SpringQueryMap Map<String, Object> map);

    /**
     * 根据用户id获取完整用户信息
     */
    @GetMapping("user/select/getAllInfoByPersonnelId")
    @KqOpenApi(name = "获取完整用户信息", description = "获取完整用户信息")
    public Map<String, Object> getAllInfoByPersonnelId(@SpringQueryMap Map<String, Object> map);

    /**
     * 查询用户信息
     */
    @GetMapping("user/select/getUserList")
    @KqOpenApi(name = "获取用户列表", description = "获取用户列表")
    public Map<String, Object> getUserList(@SpringQueryMap Map<String, Object> map);

    /**
     * 鉴权 判断token是否有效
     */
    @GetMapping("oauth/authorize")
    @KqOpenApi(name = "鉴权", description = "鉴定token是否有效?")
    public Map<String, Object> authorize(@SpringQueryMap Map<String, Object> map);

    /**
     * 查询操作日志
     */
    @GetMapping("/syslog/getLogList")
    @KqOpenApi(name = "查询操作日志", description = "查询操作日志")
    public ResponseMessageDto getLogList(@SpringQueryMap Map<String, Object> map);

    /**
     * 通过token查询是管理员
     */
    @GetMapping("/user/isRoot")
    @KqOpenApi(name = "通过token查询是管理员", description = "通过token查询是管理员")
    public UpmsRV<Boolean> isRootUser(@RequestParam String ua_token, @RequestParam(required = false) String tenantCode);

    /**
     * 是否Root用户2
     */
    @GetMapping("/user/isSystemAdmin")
    @KqOpenApi(name = "是否Root用户2", description = "是否Root用户2")
    public UpmsRV<Boolean> isRootUser(@RequestParam String ua_token);

    /**
     * 获取系统管理员信息
     */
    @GetMapping("/user/getRoot")
    @KqOpenApi(name = "获取系统管理员信息", description = "获取系统管理员信息")
    public ResponseMessageDto getRoot(@RequestParam String ua_token);

    // Spring Cloud OpenFeign looks up the fallbackFactory class as a bean, so this annotation is
    // what makes the fallbackFactory reference on the client resolvable. As a member of an
    // interface, the class is implicitly public and static.
    @Component
    @ConditionalOnClass({Feign.class, Hystrix.class})
    class UpmsFallbackFactory implements FallbackFactory<UpmsServiceFeign> {
        // Static logger shared by every fallback instance this factory creates.
        private static final Logger log = LoggerFactory.getLogger(UpmsFallbackFactory.class);

        // Called with the Throwable of a failed call. The anonymous class captures that cause, so
        // getLogList and getRoot can return its message to the caller.
        @Override
        public UpmsServiceFeign create(Throwable cause) {
            // Passing cause as the last argument logs the full stack trace, not just the message
            // text. The message may be null, which prints "###null".
            log.error("###" + cause.getMessage(), cause);
            return new UpmsServiceFeign() {
                @Override
                public Map<String, Object> getUserList(Map<String, Object> map) {
                    // Collections.emptyMap is immutable, so callers must not add entries to any
                    // map this fallback returns. A caller that reads "data" from it gets null.
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> logout(String cclientCode) {
                    // Logout failures are reported only in the log; the caller receives an empty
                    // map.
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> getSysParamConfigureByKeys(String ckey, String cclientCode) {
                    // UpmsFeignClient wraps this map in a JSONObject and reads "data". With the
                    // empty map it therefore returns a null JSONArray rather than throwing.
                    return Collections.emptyMap();
                }

                @Override
                public byte[] loginValidateCode() {
                    // Returns a zero-length array rather than null, so callers writing the image
                    // bytes produce an empty body instead of hitting a null dereference.
                    return new byte[0];
                }

                @Override
                public Map<String, Object> checkLoginValidateCode(String validateCode) {
                    // With no "data" key, UpmsFeignClient.checkLoginValidateCode evaluates
                    // Boolean.TRUE.equals(null) and reports the code as not valid.
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> getPersonnelById(Map<String, Object> map) {
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> login(IUpmsService.LoginData data) {
                    // A failed login yields an empty map, so callers see no token or user fields.
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> getAllInfoByPersonnelId(Map<String, Object> map) {
                    return Collections.emptyMap();
                }

                @Override
                public Map<String, Object> authorize(Map<String, Object> map) {
                    // An empty result carries no confirmation that the token is valid.
                    return Collections.emptyMap();
                }

                @Override
                public ResponseMessageDto getLogList(Map<String, Object> map) {
                    // Builds a response with the BAD_REQUEST code, the title "error" and the
                    // cause's message as the third argument, which can be null when the exception
                    // had none.
                    return new ResponseMessageDto(KqRespCode.BAD_REQUEST.getCode(), "error", cause.getMessage());
                }

                @Override
                public UpmsRV<Boolean> isRootUser(String ua_token, String tenantCode) {
                    // Returns the shared UpmsRV.FAIL constant. UpmsFeignClient tests it with
                    // UpmsRV.isNotSuccess before reading its data.
                    return UpmsRV.FAIL;
                }

                @Override
                public UpmsRV<Boolean> isRootUser(String ua_token) {
                    // Same failure value as the two-argument overload.
                    return UpmsRV.FAIL;
                }

                @Override
                public ResponseMessageDto getRoot(String ua_token) {
                    // Same error shape as getLogList, carrying the message of the cause captured
                    // by create.
                    return new ResponseMessageDto(KqRespCode.BAD_REQUEST.getCode(), "error", cause.getMessage());
                }

            };
        }
    }

}
