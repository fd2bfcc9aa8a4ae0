/*
 * Runs the same sign-in scenario in every Mode, in an order the later checks rely on. A
 * wrong-password login comes first and is followed by two good ones, so the operation log holds a
 * failure and a success. The validate code is taken from the AuthController bean of the "auth"
 * context after the image is fetched. Logout comes last and is tied to zhangsan's client code,
 * which ends zhangsan's token but leaves admin's valid. The helpers unwrap answers: data and token
 * insist on status 200, and refused accepts either way a refusal arrives in the two modes.
 */
package cn.com.tallera.basic.upms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.dto.ResponseMessageDto;
import cn.com.tallera.common.exception.KqException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.auth.AuthController;

/**
 * J13 用户与登录：登录（错误密码被拒）、用户查询、鉴权、日志、管理员判断、系统参数、验证码、登出
 */
class UpmsServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void usersSignInAndOut(Mode mode) {
        IUpmsService upms = mode.bean(IUpmsService.class);
        refused(mode, () -> upms.login(new IUpmsService.LoginData().setUsername("zhangsan").setPassword("wrong")),
                "login error：", "用户名或密码错误");
        String admin = token(upms.login(new IUpmsService.LoginData().setUsername("admin").setPassword("admin@123")));
        // The client code "j13" + mode differs per mode, for example "j13P". The logout below uses
        // it to end only this sign-in.
        String zhangsan = token(upms.login(new IUpmsService.LoginData().setUsername("zhangsan").setPassword("zs@123")
                .setCclientCode("j13" + mode)));

        assertThat(data(upms.authorize(Map.of("ua_token", zhangsan)))).containsEntry("loginName", "zhangsan");
        assertThat(data(upms.getPersonnelById(Map.of("id", "3")))).containsEntry("userName", "李四")
                .doesNotContainKey("password");
        JSONObject all = data(upms.getAllInfoByPersonnelId(Map.of("personnelId", "2")));
        // Personnel 2 is expected to be the user signed in just above, and not an admin, so the
        // only role is "user".
        assertThat(all.getBooleanValue("online")).isTrue();
        assertThat(all.getJSONArray("roles")).containsExactly("user");
        assertThat(values(data(upms.getUserList(Map.of("tenantCode", "default"))).getJSONArray("list"), "loginName"))
                .containsExactly("admin", "zhangsan");
        ResponseMessageDto log = upms.getLogList(Map.of("loginName", "zhangsan", "operation", "login"));
        assertThat(JSON.toJSONString(log.getData())).contains("用户名或密码错误", "登录成功");

        // Root is tenant-scoped: admin is root in "default" but not in "tenant2", and zhangsan is
        // root in none.
        assertThat(upms.isRootUser(admin, "default")).isTrue();
        assertThat(upms.isRootUser(admin, "tenant2")).isFalse();
        assertThat(upms.isRootUser(zhangsan, "default")).isFalse();
        assertThat(upms.isRootUser(admin)).isTrue();
        assertThat(upms.isRootUser(zhangsan)).isFalse();
        assertThat(JSON.toJSONString(upms.getRoot(zhangsan).getData())).contains("\"loginName\":\"admin\"");
        // A null client code applies no client filter. The two keys' values must come back in this
        // order.
        assertThat(values(upms.getSysParamConfigureByKeys("sys.title,login.validateCode", null), "cvalue"))
                .containsExactly("GIS 服务管理平台", "true");
        // Client code "monitor" narrows sys.title to that client's value.
        assertThat(values(upms.getSysParamConfigureByKeys("sys.title", "monitor"), "cvalue")).containsExactly("运维监控");

        byte[] image = upms.loginValidateCode();
        // A PNG file begins with the byte 0x89 followed by "PNG".
        assertThat(image).startsWith(0x89, 'P', 'N', 'G');
        String code = Mode.STUB_CONTEXTS.get("auth").getBean(AuthController.class).getLastValidateCode();
        // The lower-cased code is accepted, so the check ignores case. Using the code once
        // consumes it, so the second check fails.
        assertThat(upms.checkLoginValidateCode(code.toLowerCase())).isTrue();
        assertThat(upms.checkLoginValidateCode(code)).as("a code is accepted once").isFalse();

        assertThat(upms.logout("j13" + mode)).containsEntry("status", 200);
        refused(mode, () -> upms.authorize(Map.of("ua_token", zhangsan)), "authorize error：", "token无效或已过期");
        assertThat(data(upms.authorize(Map.of("ua_token", admin)))).containsEntry("loginName", "admin");
    }

    /** 认证服务拒绝：进程内抛出带其消息的 KqException，微服务模式原样返回其答复 */
    static void refused(Mode mode, Supplier<Map<String, Object>> call, String prefix, String title) {
        // In mode P the refusal is a KqException whose message is the prefix followed by the
        // title, for example "login error：用户名或密码错误". The other modes return the answer map, with
        // the title and a status other than 200.
        if (mode == Mode.P) {
            assertThatThrownBy(call::get).isInstanceOf(KqException.class).hasMessage(prefix + title);
        } else {
            assertThat(call.get()).containsEntry("title", title).doesNotContainEntry("status", 200);
        }
    }

    static JSONObject data(Map<String, Object> answer) {
        // The status is asserted first so that a failure shows the whole answer, not a null data.
        assertThat(answer).containsEntry("status", 200);
        return new JSONObject(answer).getJSONObject("data");
    }

    static List<Object> values(List<?> maps, String key) {
        // Reads one key from each map and keeps the list order. Any element that is not a Map
        // makes the cast fail.
        return maps.stream().map(m -> ((Map<?, ?>) m).get(key)).collect(Collectors.toList());
    }

    static String token(Map<String, Object> login) {
        // Only a successful login gets here, since data asserts status 200.
        return data(login).getString("ua_token");
    }
}
