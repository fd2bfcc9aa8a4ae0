/*
 * Tests the Feign pipeline in microservice mode against a loopback JDK HttpServer. The server
 * records each request's headers and answers with a folder named after the request path, so a test
 * can see both where a request went and what it carried. IFolderService.get takes the target URI
 * per call. The recorder is also registered in simple discovery as "j18-recorder", so a service
 * name reaches it through the load balancer. Thread-bound header holders are cleared after each
 * test so one test's headers cannot reach the next.
 */
package cn.com.tallera.basic.config;

import static cn.com.tallera.basic.Mode.M;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.basic.gisservice.ObservabilityFeignService;
import cn.com.tallera.basic.gisservice.feign.OtherServiceFeign;
import cn.com.tallera.basic.gisservice.feignclient.OtherServiceFeignClient;
import cn.com.tallera.basic.prometheus.PrometheusFeignService;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.exception.KqHystrixBadRequestException;
import cn.com.tallera.common.hystrix.KqHttpHeadersContextHolder;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqThreadData;
import cn.com.tallera.common.model.kqgis.KqFolder;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.hutool.core.net.NetUtil;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.logging.LogLevel;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * J18 Feign 管道（微服务模式）：按主机选路，附加与传递请求头，服务不可用时降级，远程错误直达调用方。
 * 请求经本库的 Feign 客户端（IFolderService 可指定 URI）发往回环上的记录服务器。
 */
class FeignClientTest {

    /**
     * The server's handler thread appends while the test thread reads, so a copy-on-write list
     * keeps reads consistent. It is never cleared, so tests only inspect the newest entry.
     */
    static final List<Headers> RECEIVED = new CopyOnWriteArrayList<>();
    static HttpServer recorder;
    static IFolderService folders;

    /** 记录每个请求的请求头；路径以 /bad 开头答 400 与错误消息，否则答一个以请求路径命名的目录 */
    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the operating system pick a free port. A backlog of 0 makes HttpServer use
        // the system default.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            RECEIVED.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            boolean bad = path.startsWith("/bad");
            byte[] body = (bad ? "{\"resultcode\":\"error\",\"message\":\"目录不存在\"}"
                    : "{\"resultcode\":\"success\",\"result\":[{\"name\":\"" + path + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            // The length is known in advance because the whole body is built before the headers
            // are sent.
            exchange.sendResponseHeaders(bad ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        recorder.start();
        // Fetching the bean starts the M context. register needs that context's
        // SimpleDiscoveryProperties, so this must come first.
        folders = M.bean(IFolderService.class);
        register("j18-recorder", recorder.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        recorder.stop(0);
    }

    @AfterEach
    void clearHolders() {
        // All three holders are thread-bound, and JUnit can run the next test on the same thread.
        RequestDataThreadLocalUtil.remove();
        KqHttpHeadersContextHolder.remove();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void ipAndResolvableHostGoDirectDiscoveryNamesThroughTheLoadBalancer() {
        int port = recorder.getAddress().getPort();
        // 经负载均衡时 127.0.0.1 与 localhost 都不是已注册的服务，只有直连才能到达
        assertThat(folders.get(URI.create("http://127.0.0.1:" + port + "/ip"))).extracting(KqFolder::getName)
                .containsExactly("/ip/manager/getfolderlist");
        assertThat(folders.get(URI.create("http://localhost:" + port + "/host"))).extracting(KqFolder::getName)
                .containsExactly("/host/manager/getfolderlist");
        assertThat(folders.get(URI.create("http://j18-recorder/lb"))).extracting(KqFolder::getName)
                .containsExactly("/lb/manager/getfolderlist");
    }

    @Test
    void headersOfTheContextTheThreadAndTheIncomingRequestArePassedOn() {
        // Any reachable path would do. Only the headers of the request are checked.
        URI uri = URI.create("http://127.0.0.1:" + recorder.getAddress().getPort() + "/kqgis");
        KqThreadData data = new KqThreadData();
        data.setUserId("u18");
        data.setCip("10.0.0.18");
        data.setHttpHeaders(headers("lang", "en"));
        RequestDataThreadLocalUtil.set(data);
        KqHttpHeadersContextHolder.set(headers("sw8", "trace-18"));

        folders.get(uri);
        Headers sent = last();
        // "client" is sent even though no holder sets it.
        assertThat(sent.getFirst("client")).isEqualTo("gis-manager");
        assertThat(sent.getFirst("userId")).isEqualTo("u18");
        assertThat(sent.getFirst("cip")).isEqualTo("10.0.0.18");
        assertThat(sent.getFirst("sw8")).isEqualTo("trace-18");
        // When the context holder has headers, the thread data's own headers are not added, but
        // its userId and cip still are.
        assertThat(sent.getFirst("lang")).as("thread headers only when the context has none").isNull();

        // 上下文中没有请求头：使用线程数据中的请求头
        KqHttpHeadersContextHolder.remove();
        folders.get(uri);
        // With the context holder cleared, the thread data's headers are sent instead, and the
        // trace header from the earlier call is gone.
        assertThat(last().getFirst("lang")).isEqualTo("en");
        assertThat(last()).doesNotContainKeys("sw8");

        // 收到的请求中允许名单内、非空的请求头（FeignHeaderConfig）
        MockHttpServletRequest incoming = new MockHttpServletRequest();
        incoming.addHeader("Authorization", "Bearer t18");
        incoming.addHeader("Cookie", "c=18");
        // The value is a single space. It is blank, so it is dropped even though the name is on
        // the allow list. Cookie is dropped because it is not on the list.
        incoming.addHeader("serviceName", " ");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(incoming));
        folders.get(uri);
        assertThat(last().getFirst("Authorization")).isEqualTo("Bearer t18");
        assertThat(last()).doesNotContainKeys("Cookie", "serviceName");
    }

    @Test
    void serversDownEndInTheFallbacksAndRemoteErrorsReachTheCaller() {
        // The free port has no server, so both the direct call and the clients built by client()
        // fail to connect. Each failure message must carry that address.
        int closed = NetUtil.getUsableLocalPort();
        register("j18-down", closed);
        assertThatThrownBy(() -> folders.get(URI.create("http://127.0.0.1:" + closed + "/kqgis")))
                .isInstanceOf(KqException.class).hasMessageStartingWith("kqgis-server报错：").hasMessageContaining("127.0.0.1:" + closed);
        // The .invalid top-level domain is reserved and never resolves. The host is therefore
        // treated as a service name, and the load balancer finds no instance for it.
        assertThatThrownBy(() -> folders.get(URI.create("http://j18-nowhere.invalid/kqgis")))
                .isInstanceOf(KqException.class).hasMessageContaining("does not contain an instance for the service j18-nowhere.invalid");
        // Each fallback gives its own failure value: "FAIL" for observability, and a
        // Prometheus-style JSON error for the query.
        assertThat(client(ObservabilityFeignService.class, ObservabilityFeignService.GisServiceObservabilityFeignServiceFallbackFactory.class)
                .setRootLoggerLevel(LogLevel.INFO)).isEqualTo("FAIL");
        assertThat(JSON.parseObject(client(PrometheusFeignService.class, PrometheusFeignService.PrometheusFallbackFactory.class)
                .query("up", 1L))).containsEntry("status", "error").containsEntry("errorType", "query feign fail");
        // 比例尺文件的降级答复为 GIS 服务器的错误响应，调用方得到其消息
        OtherServiceFeignClient other = new OtherServiceFeignClient();
        ReflectionTestUtils.setField(other, "otherServiceFeign",
                client(OtherServiceFeign.class, OtherServiceFeign.class.getAnnotation(FeignClient.class).fallbackFactory()));
        assertThatThrownBy(() -> other.exportScaleConfig(new KqScaleModel()))
                .isInstanceOf(KqException.class).hasMessageStartingWith("kqgis-server报错：").hasMessageContaining("127.0.0.1:" + closed);
        assertThatThrownBy(() -> other.importScaleConfig(new MockMultipartFile("dataFile", new byte[0])))
                .isInstanceOf(KqException.class).hasMessageStartingWith("kqgis-server报错：").hasMessageContaining("127.0.0.1:" + closed);

        // The 400 answer is not sent to a fallback. The caller gets the body's message and the
        // HTTP status.
        assertThatThrownBy(() -> folders.get(URI.create("http://127.0.0.1:" + recorder.getAddress().getPort() + "/bad")))
                .isInstanceOf(KqHystrixBadRequestException.class).hasMessage("目录不存在")
                .extracting("status").isEqualTo(400);
    }

    /** 在发现客户端中登记一个回环实例 */
    static void register(String name, int port) {
        // The instance id is the name plus "-1" and the instance is not secure. put replaces any
        // list already registered under the name.
        List<DefaultServiceInstance> instances = List.of(new DefaultServiceInstance(name + "-1", name, "127.0.0.1", port, false));
        M.bean(SimpleDiscoveryProperties.class).getInstances().put(name, instances);
    }

    /** 服务中声明的 Feign 客户端，名称改为已登记到关闭端口的 j18-down */
    static <T> T client(Class<T> type, Class<?> fallbackFactory) {
        // The context id is unique per interface, so each client type gets its own Feign child
        // context while all of them target "j18-down".
        return Mode.feignClient(type, "j18-down", "j18-down-" + type.getSimpleName(), "", fallbackFactory);
    }

    static HttpHeaders headers(String name, String value) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(name, value);
        return headers;
    }

    static Headers last() {
        // Returns the headers of the most recent request. It throws if nothing has been received
        // yet.
        return RECEIVED.get(RECEIVED.size() - 1);
    }
}
