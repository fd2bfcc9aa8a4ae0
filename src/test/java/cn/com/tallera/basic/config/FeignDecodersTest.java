/*
 * Gives FeignErrorDecoder hand-built responses and checks the exception type, status and message
 * for each body shape. Platform responses take their own status and msg. resultcode bodies keep
 * the HTTP status. Other bodies get a "kqgis-server error" prefix. An empty body falls back to the
 * reason phrase. A body that cannot be parsed gives 417. A second test checks that the decoder
 * from FeignCustomDecoderConfig reads a body with no Content-Type as JSON, using a converter list
 * with Jackson only.
 */
package cn.com.tallera.basic.config;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.exception.KqHystrixBadRequestException;

import feign.FeignException;
import feign.Request;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * J18 远程错误的解码（FeignErrorDecoder）与认证服务响应缺省按 JSON 解码（FeignCustomDecoderConfig）
 */
class FeignDecodersTest {

    @Test
    void errorBodiesGiveTheRemoteStatusAndMessage() {
        // 平台标准响应：取其 status 与 msg
        assertBadRequest(decode(500, "{\"code\":1001,\"status\":403,\"msg\":\"无权访问\"}"), 403, "无权访问");
        // resultcode/message：保留 HTTP 状态
        assertBadRequest(decode(400, "{\"resultcode\":\"error\",\"message\":\"参数错误\"}"), 400, "参数错误");
        // 其余（GIS 服务器）响应
        assertBadRequest(decode(500, "{\"message\":\"磁盘已满\"}"), 500, "kqgis-server error: 磁盘已满");
        // 无响应体：原因短语；不可解析的响应体：417
        assertBadRequest(decode(404, null), 404, "reason 404");
        // The HTML body cannot be parsed, so the status becomes 417 while the message still falls
        // back to the reason phrase "reason 500".
        assertBadRequest(decode(500, "<html>oops</html>"), 417, "reason 500");
        // 解码器只处理 400–500 的状态，503 超出此范围：FeignException（走降级）
        assertThat(decode(503, "{\"resultcode\":\"error\",\"message\":\"维护中\"}"))
                .isExactlyInstanceOf(FeignException.ServiceUnavailable.class);
    }

    @Test
    void answersWithoutContentTypeAreReadAsJson() throws Exception {
        Response response = response(200, "{\"token\":\"t18\",\"expires\":60}");
        Object decoded = new FeignCustomDecoderConfig()
                .feignDecoder(() -> new HttpMessageConverters(false, Collections.singletonList(new MappingJackson2HttpMessageConverter())))
                .decode(response, Map.class);
        // Jackson reads 60 as an Integer, so the map equals Map.of with the int literal.
        assertThat(decoded).isEqualTo(Map.of("token", "t18", "expires", 60));
    }

    static Exception decode(int status, String body) {
        // A fresh decoder is created for each case.
        return new FeignConfig.FeignErrorDecoder().decode("Feign#m()", response(status, body));
    }

    static Response response(int status, String body) {
        // Feign responses must carry a request. This one is a bodiless GET with no template.
        Request request = Request.create(Request.HttpMethod.GET, "http://127.0.0.1/x", Collections.emptyMap(), null,
                StandardCharsets.UTF_8, null);
        // The reason is "reason " plus the status, so tests can tell when a message fell back to
        // the reason phrase. The empty header map means no Content-Type is sent, which the
        // JSON-default test relies on.
        return Response.builder().status(status).reason("reason " + status).request(request)
                .headers(Collections.emptyMap()).body(body, StandardCharsets.UTF_8).build();
    }

    /**
     * Checks the exception class, the exact message and the carried status together.
     */
    static void assertBadRequest(Exception e, int status, String message) {
        assertThat(e).isInstanceOf(KqHystrixBadRequestException.class).hasMessage(message);
        assertThat(((KqHystrixBadRequestException) e).getStatus()).isEqualTo(status);
    }
}
