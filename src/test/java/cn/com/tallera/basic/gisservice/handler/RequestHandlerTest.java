/*
 * Tests RequestHandler in the Spring context of Mode.P by dispatching built requests to real
 * endpoints and to a probe endpoint registered once before all tests. The probe writes its body
 * parameter as the raw response, so each test decides exactly what the handler must parse: a
 * success envelope, an empty body or a business exception. One test captures the RequestHandler
 * log to compare logged results with returned ones. Another checks how setParam turns values into
 * request parameters.
 */
package cn.com.tallera.basic.gisservice.handler;

import static cn.com.tallera.basic.gisservice.service.BaseServiceImpl.newRequest;
import static cn.com.tallera.basic.gisservice.service.BaseServiceImpl.setParam;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.basic.gisservice.service.BaseServiceImpl;
import cn.com.tallera.common.exception.KqException;
import cn.hutool.core.util.StrUtil;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 进程内分发的规则：RequestHandler 的三种结果（实体分支由各作业测试走过）、空响应、未知地址、处理器抛出的业务异常、日志中长结果的截断；
 * BaseServiceImpl.setParam 的取值转换。目录与服务的拆分由 GISServicePublishTest 在两种模式下验证。
 */
class RequestHandlerTest {

    static final String PROBE = "/test/requesthandler/probe";
    /**
     * Set once in registerProbe and shared by all tests.
     */
    static RequestHandler handler;

    /** 把参数 body 原样写进响应：替身里没有写出空响应或任意内容的处理器 */
    public static class Probe {
        public void write(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.getOutputStream().write(request.getParameter("body").getBytes(StandardCharsets.UTF_8));
        }

        /** 处理器自己抛出的业务异常 */
        public void refuse(HttpServletRequest request) {
            throw new KqException(409, request.getParameter("body"));
        }
    }

    /**
     * The mappings go into the context's live handler mapping and are not removed here, so they
     * remain for the rest of that context's life. Building them with the mapping's own builder
     * configuration makes these paths match the same way as the context's other routes.
     */
    @BeforeAll
    static void registerProbe() throws NoSuchMethodException {
        RequestMappingHandlerMapping mapping = Mode.P.context().getBean("requestMappingHandlerMapping",
                RequestMappingHandlerMapping.class);
        mapping.registerMapping(RequestMappingInfo.paths(PROBE).options(mapping.getBuilderConfiguration()).build(),
                new Probe(), Probe.class.getMethod("write", HttpServletRequest.class, HttpServletResponse.class));
        mapping.registerMapping(RequestMappingInfo.paths(PROBE + "/refuse").options(mapping.getBuilderConfiguration()).build(),
                new Probe(), Probe.class.getMethod("refuse", HttpServletRequest.class));
        handler = Mode.P.bean(RequestHandler.class);
    }

    /**
     * Builds a request for PROBE that carries body and returns whatever RequestHandler makes of
     * the written response, cast to the caller's type.
     */
    static <T> T probe(String body) {
        MockHttpServletRequest request = newRequest(PROBE);
        request.setParameter("body", body);
        return handler.invoke(request, request, BaseServiceImpl.newResponse(request));
    }

    /**
     * Wraps a result in the success envelope; for example, Map.of("a", 1) gives
     * {"resultcode":"success","result":{"a":1}}.
     */
    static String success(Object result) {
        return "{\"resultcode\":\"success\",\"result\":" + JSON.toJSONString(result) + "}";
    }

    @Test
    void resultsAreTakenFromStringsAndResponses() {
        JSONObject state = handler.invoke(newRequest("/manager/services/state"), "geoprocessing");
        assertThat(state).containsEntry("serviceType", "GeoprocessingService").containsEntry("state", "started");
        assertThatThrownBy(() -> handler.invoke(newRequest("/manager/services/state"), "rh-none"))
                .isInstanceOf(KqException.class).hasMessageContaining("服务[rh-none]不存在");
        // 成功而无 result 的字符串：取其 message
        String scales = handler.invoke(newRequest("/scaleconfig/upload"),
                new MockMultipartFile("dataFile", "[1000,500]".getBytes(StandardCharsets.UTF_8)));
        assertThat(JSON.parseObject(scales).getJSONArray("scale")).hasSize(2);

        // The envelope is unwrapped, and only result reaches the caller.
        assertThat((Map<String, Object>) probe(success(Map.of("a", 1)))).containsEntry("a", 1);
        // An empty response body is reported as an empty query result instead of being returned.
        assertThatThrownBy(() -> probe("")).isInstanceOf(KqException.class).hasMessageContaining("查询结果为空");
        // A path with no mapping fails, and the message carries the URI.
        assertThatThrownBy(() -> handler.invoke(newRequest("/rh/no/such"))).isInstanceOf(KqException.class)
                .hasMessageContaining("Not found for URI: /rh/no/such");
        // 处理器抛出的业务异常原样到达调用方
        MockHttpServletRequest refused = newRequest(PROBE + "/refuse");
        refused.setParameter("body", "服务正被占用");
        assertThatThrownBy(() -> handler.invoke(refused, refused)).isInstanceOf(KqException.class)
                .hasMessage("服务正被占用").extracting("code").isEqualTo(409);
    }

    @Test
    @SuppressWarnings("unchecked")
    void longResultsAreTrimmedInTheLogOnly() {
        // Twenty map entries and twenty list items of about 40 characters each, long enough for
        // the handler to trim its logged copy.
        Map<String, Object> map = new LinkedHashMap<>();
        JSONArray list = new JSONArray();
        for (int i = 0; i < 20; i++) {
            map.put("k" + i, StrUtil.repeat('m', 40));
            list.add(StrUtil.repeat('l', 40) + i);
        }
        // The appender collects every event the RequestHandler logger emits while attached;
        // detaching it in finally keeps it off the shared logger even when an assertion fails.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        Logger logger = (Logger) LoggerFactory.getLogger(RequestHandler.class);
        appender.start();
        logger.addAppender(appender);
        try {
            // The returned values keep all 20 entries, so trimming affects only the logged copy.
            assertThat((Map<?, ?>) probe(success(map))).hasSize(20);
            assertThat((List<?>) probe(success(list))).hasSize(20);
            probe(success(Map.of("short", "v")));
        } finally {
            logger.detachAppender(appender);
        }
        // Keeps the log lines for the probe path, one per call in call order, and reads
        // responseResult.result from each one as JSON.
        List<Object> logged = appender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(l -> l.contains(PROBE))
                .map(l -> JSON.parseObject(l).getJSONObject("responseResult").get("result")).collect(Collectors.toList());
        assertThat(logged).hasSize(3);
        // The trimmed map keeps its first entries, drops the tail, and marks the cut with the key
        // _more_ and the value "...".
        assertThat((Map<String, Object>) logged.get(0)).containsKey("k0").containsEntry("_more_", "...")
                .doesNotContainKey("k19");
        assertThat((Map<String, Object>) logged.get(2)).containsEntry("short", "v");
        // The trimmed list keeps its first item and ends with a "..." element in place of the
        // tail.
        assertThat(logged.get(1)).asList().contains(list.get(0)).endsWith("...").doesNotContain(list.get(19));
    }

    @Test
    void setParamConvertsValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("text", "a b");
        values.put("number", 3);
        values.put("list", Arrays.asList("x", "y"));
        // The map form sets one parameter per entry; the calls below add single parameters to the
        // same request.
        MockHttpServletRequest request = setParam(newRequest("/any"), values);
        setParam(request, "tags", Arrays.asList("t1"));
        setParam(request, "chars", new StringBuilder("c d"));
        setParam(request, "skipped", null);
        setParam(request, "level", null, 5);

        assertThat(request.getParameter("text")).isEqualTo("a b");
        assertThat(request.getParameter("number")).isEqualTo("3");
        // Collections become JSON arrays, while numbers and other objects become their string
        // form.
        assertThat(request.getParameter("list")).isEqualTo("[\"x\",\"y\"]");
        assertThat(request.getParameter("tags")).isEqualTo("[\"t1\"]");
        assertThat(request.getParameter("chars")).isEqualTo("c d");
        // A null value sets no parameter at all.
        assertThat(request.getParameter("skipped")).isNull();
        // With a null value, the last argument 5 is stored instead, as the string 5.
        assertThat(request.getParameter("level")).isEqualTo("5");
    }
}
