/*
 * Drives the observability clients of gis-service, gis-manager and monitor-service in one fixed
 * sequence. First each server gets different switch values, and each server's status report must
 * show only its own. Then the root log level is changed twice and restored. Next, the log is
 * searched for the lines those changes wrote. Last, the state of a stopped tile service and of an
 * unknown one is read. The log search must come after the level changes, because it looks for the
 * lines they wrote.
 */
package cn.com.tallera.basic.monitor;

import static cn.com.tallera.basic.Mode.M;
import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.basic.gisservice.IGISService;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;

/**
 * J15 gis-service、gis-manager、monitor-service 的可观测性开关（微服务模式）：各服务器分别记下开关，
 * ROOT 日志级别真的被设置（替身与测试同在一个 JVM），日志查询找到设置时写下的日志，服务状态为服务器所答
 */
class ObservabilityTest {

    @Test
    void switchesAreSetPerServerAndReported() {
        cn.com.tallera.basic.gisservice.ObservabilityFeignService gis = M.bean(cn.com.tallera.basic.gisservice.ObservabilityFeignService.class);
        cn.com.tallera.basic.gismanager.ObservabilityFeignService manager = M.bean(cn.com.tallera.basic.gismanager.ObservabilityFeignService.class);
        ObservabilityFeignService monitor = M.bean(ObservabilityFeignService.class);

        // Manager and monitor get opposite switch values, so the status checks below can tell
        // whether each server kept its own settings. The gis client takes only the enable flag.
        assertThat(manager.recordReqAndRespAccessLog(true, true, false)).isEqualTo("SUCCESS");
        assertThat(gis.recordReqAndRespAccessLog(true)).isEqualTo("SUCCESS");
        assertThat(monitor.recordReqAndRespAccessLog(false, false, true)).isEqualTo("SUCCESS");
        assertThat(monitor.toggleSWAgentPushDataToServer(false)).isEqualTo("SUCCESS");
        assertThat(manager.toggleSWAgentPushDataToServer(true)).isEqualTo("SUCCESS");
        // Manager's isBase64 comes from its call above with (true, true, false). Its
        // agentPushDataToServer comes from the later toggle with true.
        assertThat(JSON.toJSONString(manager.getCurrentStatus())).contains("\"recordReqAndRespAccessLog\":true",
                "\"isBase64\":true", "\"agentPushDataToServer\":true");
        assertThat(JSON.toJSONString(monitor.getCurrentStatus())).contains("\"recordReqAndRespAccessLog\":false",
                "\"isSubStr\":true", "\"agentPushDataToServer\":false");
        assertThat(JSON.toJSONString(gis.getCurrentStatus())).contains("\"recordReqAndRespAccessLog\":true");

        // The level is read through Spring Boot's LoggingSystem of this class loader, the same one
        // the servers change. The current effective level is kept so it can be put back.
        LoggingSystem logging = LoggingSystem.get(getClass().getClassLoader());
        LogLevel before = logging.getLoggerConfiguration(LoggingSystem.ROOT_LOGGER_NAME).getEffectiveLevel();
        try {
            assertThat(monitor.setRootLoggerLevel(LogLevel.WARN)).isEqualTo("WARN");
            // The "j15" logger's effective level comes from ROOT, so after WARN its info output is
            // off, and after DEBUG its debug output is on.
            assertThat(LoggerFactory.getLogger("j15").isInfoEnabled()).isFalse();
            assertThat(manager.setRootLoggerLevel(LogLevel.DEBUG)).isEqualTo("DEBUG");
            assertThat(LoggerFactory.getLogger("j15").isDebugEnabled()).isTrue();
        } finally {
            // The level is process-wide here, so restoring it through gis undoes both changes.
            // Doing it in finally keeps later tests from running at WARN or DEBUG when an
            // assertion fails.
            gis.setRootLoggerLevel(before);
        }
        // "-A 0" prints no lines after each match. All three settings, WARN, DEBUG and the
        // restored level, must be found.
        assertThat(gis.findLog("root logger level set to", "-A 0")).contains("root logger level set to WARN",
                "root logger level set to DEBUG", "root logger level set to " + before);

        IGISService services = M.bean(IGISService.class);
        services.dynamicCreateService("j15tile", null, "TileService", "compact", null, null, "/data/t", "0", "12",
                "png", "4326", null);
        // Stopping the service right after creating it is what makes its state read "stopped"
        // below.
        services.stop("j15tile");
        assertThat(gis.getServiceState("j15tile")).contains("\"resultcode\":\"success\"", "\"state\":\"stopped\"");
        // An unknown service name gives an error result code and a message in the answer; it does
        // not throw.
        assertThat(gis.getServiceState("j15none")).contains("\"resultcode\":\"error\"", "服务[j15none]不存在");
    }
}
