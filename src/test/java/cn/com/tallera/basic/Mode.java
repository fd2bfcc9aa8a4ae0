/*
 * Starts the stub servers, plus a real Prometheus and node exporter, once per JVM, and records
 * their root URLs in URLS. It then builds one Spring context per mode on first use and points it
 * at those stubs. context() calls stubs() itself, so any bean lookup or feignClient call first
 * brings up every stub. M passes true to ExampleApplication.start and P passes false. URLS and
 * STUB_CONTEXTS are static and shared by both modes; they are filled only by the first stubs()
 * call.
 */
package cn.com.tallera.basic;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;

import example.ExampleApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClientFactoryBean;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.StubServers;

/**
 * 测试用的服务上下文：替身（及真实的 Prometheus、node exporter）在回环空闲端口上启动一次；
 * M 为 consul 开启的独立服务（微服务模式），P 为运行在 GIS 服务器替身中的服务（进程内模式）。
 */
public enum Mode {
    M, P;

    /** 服务名称 -> 根地址 */
    public static final Map<String, String> URLS = new LinkedHashMap<>();

    /** 替身名称 -> 替身的 Spring 上下文（与测试同一 JVM） */
    public static final Map<String, ConfigurableApplicationContext> STUB_CONTEXTS = new LinkedHashMap<>();

    /**
     * Null until the first context() call for this constant; after that it is reused by every bean
     * lookup in that mode and is never closed here.
     */
    private ConfigurableApplicationContext context;

    /**
     * The first call for a mode starts that mode's whole application, so the first test to ask for
     * a bean pays the startup cost.
     */
    public <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public synchronized ConfigurableApplicationContext context() {
        if (context == null) {
            List<String> properties = new ArrayList<>();
            stubs().forEach((name, url) -> properties.add(
                    "spring.cloud.discovery.client.simple.instances." + name + "[0].uri=" + url.replace("/kqgis", "")));
            properties.add("AUTH_HOST=" + stubs().get("auth").substring("http://".length()));
            context = ExampleApplication.start(this == M, properties.toArray(new String[0]));
        }
        return context;
    }

    /**
     * 在 M 的上下文中另建一个服务中声明的 Feign 客户端，名称、上下文、路径与降级工厂（无则 void.class）由调用方给出
     */
    @SuppressWarnings("unchecked")
    public static <T> T feignClient(Class<T> type, String name, String contextId, String path, Class<?> fallbackFactory) {
        // The client is built by hand rather than by component scanning. getObject looks up
        // Feign's configuration through the application context and bean factory, so both must be
        // set before it is called.
        FeignClientFactoryBean factory = new FeignClientFactoryBean();
        factory.setType(type);
        factory.setName(name);
        factory.setContextId(contextId);
        factory.setPath(path);
        factory.setFallbackFactory(fallbackFactory);
        factory.setApplicationContext(M.context());
        factory.setBeanFactory(M.context().getBeanFactory());
        return (T) factory.getObject();
    }

    /**
     * 启动全部替身与 Prometheus、node exporter（只启动一次，JVM 退出时停止）
     */
    public static synchronized Map<String, String> stubs() {
        // The empty map is the once-only guard. Because the method is synchronized, a second
        // caller waits and then gets the filled map. computeIfAbsent keeps a stub context that was
        // already started.
        if (URLS.isEmpty()) {
            StubServers.STUBS.keySet().forEach(name -> URLS.put(name,
                    StubServers.url(STUB_CONTEXTS.computeIfAbsent(name, n -> StubServers.start(n, 0)))));
            // The ports are only found free at this moment. The script binds them later, when it
            // runs.
            int prometheus = NetUtil.getUsableLocalPort();
            int nodeExporter = NetUtil.getUsableLocalPort();
            // The directory is named after the Prometheus port, so each run gets its own directory
            // and its own script.log.
            File dir = FileUtil.mkdir(FileUtil.file(FileUtil.getTmpDir(), "tallera-prometheus-" + prometheus));
            prometheus("start", dir, prometheus, nodeExporter);
            // The hook reuses the same directory and ports, so "stop" acts on the processes that
            // "start" launched.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> prometheus("stop", dir, prometheus, nodeExporter)));
            URLS.put("prometheus", "http://127.0.0.1:" + prometheus);
            URLS.put("node-exporter", "http://127.0.0.1:" + nodeExporter);
        }
        return URLS;
    }

    /**
     * Runs the script with bash, using a path relative to the working directory, and merges stderr
     * into stdout appended to script.log. Ports and directory are passed as environment variables.
     * waitFor blocks until the script exits, so "start" must return once the processes are up. A
     * non-zero exit, an I/O failure or an interrupt becomes an IllegalStateException, which stops
     * stubs() before the URLs are recorded.
     */
    private static void prometheus(String action, File dir, int port, int nodeExporterPort) {
        ProcessBuilder builder = new ProcessBuilder("bash", "stubs/prometheus.sh", action).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "script.log")));
        builder.environment().put("PROMETHEUS_PORT", String.valueOf(port));
        builder.environment().put("NODE_EXPORTER_PORT", String.valueOf(nodeExporterPort));
        builder.environment().put("PROMETHEUS_DIR", dir.getAbsolutePath());
        try {
            if (builder.start().waitFor() != 0) {
                throw new IllegalStateException("stubs/prometheus.sh " + action + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
