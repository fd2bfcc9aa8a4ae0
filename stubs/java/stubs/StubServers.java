/*
 * Not a stand-in itself: starts the stand-ins of stubs/ (gis-service, gis-manager, the auth server, api-gateway,
 * monitor-service), each as its own Spring Boot application on its own loopback port.
 * Ports: system properties "<name>.port" (0 = any free port); defaults below.
 */
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.auth.AuthServerStub;
import stubs.gateway.ApiGatewayStub;
import stubs.gismanager.GisManagerStub;
import stubs.gisservice.GisServerStub;
import stubs.monitor.MonitorServiceStub;

public class StubServers {

    /** 替身名称 -> 配置类 */
    public static final Map<String, Class<?>> STUBS = new LinkedHashMap<>();

    /** 替身名称 -> 缺省端口 */
    public static final Map<String, Integer> DEFAULT_PORTS = new LinkedHashMap<>();

    static {
        add("gis-service", GisServerStub.class, 18080);
        add("gis-manager", GisManagerStub.class, 18081);
        add("auth", AuthServerStub.class, 18082);
        add("api-gateway", ApiGatewayStub.class, 18083);
        add("monitor-service", MonitorServiceStub.class, 18084);
    }

    private static void add(String name, Class<?> stub, int port) {
        STUBS.put(name, stub);
        DEFAULT_PORTS.put(name, port);
    }

    /**
     * 在回环地址上启动一个替身
     */
    public static ConfigurableApplicationContext start(String name, int port) {
        return new SpringApplicationBuilder(STUBS.get(name))
                .properties("server.address=127.0.0.1", "server.port=" + port, "spring.application.name=" + name)
                .run();
    }

    /**
     * 替身的根地址，例如 http://127.0.0.1:18080/kqgis
     */
    public static String url(ConfigurableApplicationContext context) {
        return "http://127.0.0.1:" + ((WebServerApplicationContext) context).getWebServer().getPort()
                + context.getEnvironment().getProperty("server.servlet.context-path", "");
    }

    public static void main(String[] args) {
        Map<String, String> urls = new LinkedHashMap<>();
        STUBS.keySet().forEach(name -> urls.put(name, url(start(name, Integer.getInteger(name + ".port", DEFAULT_PORTS.get(name))))));
        urls.forEach((name, url) -> System.out.println(name + " " + url));
    }
}
