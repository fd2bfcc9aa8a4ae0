package example;

import cn.com.tallera.basic.gisservice.IFolderService;
import cn.com.tallera.basic.gisservice.IGISService;
import cn.com.tallera.basic.prometheus.PrometheusFeignService;
import cn.com.tallera.basic.upms.IUpmsService;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.StubServers;
import stubs.gismanager.GisManagerController;
import stubs.gisservice.GisServerStub;

/**
 * 示例：一个使用本库的服务。
 * <p>
 * spring.cloud.consul.enabled=true（缺省）：独立服务，按名称经负载均衡访问正在运行的替身（README 中的启动命令）；
 * false：与 GIS 服务器替身（及 gis-manager 的控制器）运行在同一个 Spring 上下文中，本库把请求分发给这些控制器。
 * 两种模式的认证服务都在 AUTH_HOST。
 */
@SpringBootApplication(scanBasePackages = "cn.com.tallera")
@EnableFeignClients(basePackages = "cn.com.tallera.basic")
public class ExampleApplication {

    /**
     * 启动服务的 Spring 上下文；属性 "name=value" 可覆盖缺省配置
     */
    public static ConfigurableApplicationContext start(boolean consul, String... properties) {
        // In non-Consul mode the stub classes are added as extra sources, so their controllers
        // serve requests inside this process.
        SpringApplicationBuilder builder = consul ? new SpringApplicationBuilder(ExampleApplication.class)
                : new SpringApplicationBuilder(ExampleApplication.class, GisServerStub.class, GisManagerController.class);
        // server.port=0 lets Spring pick a free port, so example runs do not collide; AUTH_HOST is
        // built from the "auth" entry of the stub port map.
        builder.properties("spring.cloud.consul.enabled=" + consul, "server.port=0", "server.address=127.0.0.1",
                "AUTH_HOST=127.0.0.1:" + StubServers.DEFAULT_PORTS.get("auth"),
                "spring.cloud.discovery.client.simple.instances.prometheus[0].uri=http://127.0.0.1:9090",
                "spring.cloud.discovery.client.simple.instances.node-exporter[0].uri=http://127.0.0.1:9100");
        StubServers.DEFAULT_PORTS.forEach((name, port) -> builder.properties(
                "spring.cloud.discovery.client.simple.instances." + name + "[0].uri=http://127.0.0.1:" + port));
        // Caller properties are added last, so a repeated key replaces the default set above.
        return builder.properties(properties).run();
    }

    public static void main(String[] args) {
        // The mode is true when the property is absent; any value other than "true" (ignoring
        // case) gives false.
        boolean consul = Boolean.parseBoolean(System.getProperty("spring.cloud.consul.enabled", "true"));
        try (ConfigurableApplicationContext context = start(consul)) {
            IFolderService folders = context.getBean(IFolderService.class);
            IGISService gis = context.getBean(IGISService.class);
            IUpmsService upms = context.getBean(IUpmsService.class);

            // The suffix is the time in milliseconds modulo 100000, so it has at most five digits;
            // for example, 1234567 gives "example34567".
            String folder = "example" + System.currentTimeMillis() % 100000;
            folders.add(folder, "示例目录", "example service folder");
            System.out.println("folders: " + folders.get());
            // Creates a tile service named folder + "_tiles" inside the folder just added, then
            // stops it before listing the folder's services.
            gis.dynamicCreateService(folder + "_tiles", folder, "TileService", "compact", null, null, "/data/tiles",
                    "0", "12", "png", "4326", null);
            gis.stop(folder + "_tiles");
            System.out.println("services of " + folder + ": " + gis.get(folder, null, true).getServices());

            IUpmsService.LoginData login = new IUpmsService.LoginData();
            login.setUsername("admin");
            login.setPassword("admin@123");
            System.out.println("login: " + upms.login(login));
            // The Prometheus query runs only in Consul mode, and it passes the current time in
            // epoch seconds.
            if (consul) {
                System.out.println("prometheus up: " + context.getBean(PrometheusFeignService.class)
                        .query("up", System.currentTimeMillis() / 1000));
            }
        }
    }
}
