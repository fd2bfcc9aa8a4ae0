// Stand-in helper for the GIS server (gis-service) stand-in: reply envelope and
// request-parameter reading shared by its controllers.
package stubs.gisservice;

import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

final class GisParams {

    private GisParams() {
    }

    /** 业务错误：处理器捕获后回 resultcode=error */
    static class StubError extends RuntimeException {
        StubError(String message) {
            super(message);
        }
    }

    static <T> KqGisServiceRespEntity<T> ok(T result) {
        return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.SUCCESS, null, result);
    }

    static <T> KqGisServiceRespEntity<T> err(String message) {
        return KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.ERROR, message, null);
    }

    static StubError fail(String message, Object... args) {
        return new StubError(StrUtil.format(message, args));
    }

    /** 进程内调用（BaseServiceImpl.newRequest）总会带 uriRoot 参数，Feign 调用不带 */
    static boolean inProcess(HttpServletRequest request) {
        return request.getParameter("uriRoot") != null;
    }

    /** 进程内与 Feign 两侧参数名不同：按调用方式取参数，空串视为未传 */
    static String p(HttpServletRequest request, String inProcessName, String feignName) {
        String v = request.getParameter(inProcess(request) ? inProcessName : feignName);
        return StrUtil.isBlank(v) ? null : v;
    }

    static String p(HttpServletRequest request, String name) {
        return p(request, name, name);
    }

    static String required(String value, String name) {
        if (StrUtil.isBlank(value)) {
            throw fail("参数[{}]不能为空", name);
        }
        return value;
    }

    static Boolean bool(String value, Boolean defaultValue) {
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    static int toInt(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw fail("参数值[{}]不是整数", value);
        }
    }

    /** 请求体对象：进程内调用由参数组成（setParam），HTTP 调用读 JSON 请求体 */
    static JSONObject body(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        if (inProcess(request)) {
            request.getParameterMap().forEach((k, v) -> json.put(k, v == null || v.length == 0 ? null : v[0]));
            return json;
        }
        try {
            String text = IoUtil.read(request.getInputStream(), StandardCharsets.UTF_8);
            return StrUtil.isBlank(text) ? json : JSON.parseObject(text);
        } catch (IOException e) {
            throw fail("读取请求体失败：{}", e.getMessage());
        }
    }
}
