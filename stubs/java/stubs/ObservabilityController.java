/*
 * Stand-in for the "/inner/..." observability endpoints that gis-service, gis-manager and monitor-service
 * serve (called by the three ObservabilityFeignService interfaces of the library).
 * Setting the root log level really sets it through Spring Boot's LoggingSystem; the toggles are kept in
 * fields and reported by getCurrentStatus; findLog searches the last log lines of this JVM (kept in memory
 * from the first call of an endpoint on).
 */
package stubs;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ObservabilityController {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(ObservabilityController.class);

    private final LoggingSystem loggingSystem;

    private volatile boolean recordReqAndResp;
    private volatile boolean base64;
    private volatile boolean subStr;
    private volatile boolean agentPush = true;

    public ObservabilityController(LoggingSystem loggingSystem) {
        this.loggingSystem = loggingSystem;
        RecentLines.install();
    }

    @PostMapping("/inner/accesslog/toggleRecordReqAndRespAccessLog/{isEnable}")
    public String recordReqAndRespAccessLog(@PathVariable boolean isEnable,
                                            @RequestParam(required = false, defaultValue = "false") boolean isBase64,
                                            @RequestParam(required = false, defaultValue = "false") boolean isSubStr) {
        RecentLines.install();
        recordReqAndResp = isEnable;
        base64 = isBase64;
        subStr = isSubStr;
        log.info("access log records request and response: {} (base64 {}, substr {})", isEnable, isBase64, isSubStr);
        return "SUCCESS";
    }

    /** 设置 ROOT 日志级别, 返回设置后的实际级别 */
    @PostMapping("/inner/loggers/rootLoggerLevel/{configuredLevel}")
    public String setRootLoggerLevel(@PathVariable LogLevel configuredLevel) {
        RecentLines.install();
        loggingSystem.setLogLevel(LoggingSystem.ROOT_LOGGER_NAME, configuredLevel);
        log.warn("root logger level set to {}", configuredLevel);
        return rootLevel();
    }

    @PostMapping("/inner/sw/toggleAgentPushDataToServer")
    public String toggleSWAgentPushDataToServer(@RequestParam boolean isEnable) {
        RecentLines.install();
        agentPush = isEnable;
        log.info("agent push data to server: {}", isEnable);
        return "SUCCESS";
    }

    @GetMapping("/inner/sw/getCurrentStatus")
    public Map<String, Object> getCurrentStatus() {
        RecentLines.install();
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("agentPushDataToServer", agentPush);
        status.put("recordReqAndRespAccessLog", recordReqAndResp);
        status.put("isBase64", base64);
        status.put("isSubStr", subStr);
        status.put("rootLoggerLevel", rootLevel());
        return status;
    }

    /** 在最近的日志行中查找 kw; appendCommandParams 支持 grep 的 -A n / -B n */
    @PostMapping("/inner/loggers/findLog")
    public String findLog(@RequestParam String kw, @RequestParam(required = false) String appendCommandParams) {
        RecentLines.install();
        int after = grepOption(appendCommandParams, "-A");
        int before = grepOption(appendCommandParams, "-B");
        List<String> lines = RecentLines.snapshot();
        StringBuilder out = new StringBuilder();
        int printedUpTo = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(kw)) {
                int from = Math.max(printedUpTo + 1, i - before);
                int to = Math.min(lines.size() - 1, i + after);
                for (int j = from; j <= to; j++) {
                    out.append(lines.get(j)).append('\n');
                }
                printedUpTo = Math.max(printedUpTo, to);
            }
        }
        return out.toString();
    }

    private String rootLevel() {
        return loggingSystem.getLoggerConfiguration(LoggingSystem.ROOT_LOGGER_NAME).getEffectiveLevel().name();
    }

    private static int grepOption(String params, String option) {
        if (params == null) {
            return 0;
        }
        String[] words = params.trim().split("\\s+");
        for (int i = 0; i < words.length - 1; i++) {
            if (words[i].equals(option)) {
                return Integer.parseInt(words[i + 1]);
            }
        }
        return 0;
    }

    /**
     * logback appender keeping the last lines of this JVM's log. Every Spring Boot start in the JVM resets
     * logback and drops it, so each endpoint attaches it again first (install is idempotent).
     */
    static class RecentLines extends AppenderBase<ILoggingEvent> {
        private static final int MAX = 2000;
        private static final ArrayDeque<String> LINES = new ArrayDeque<>();
        private static final RecentLines INSTANCE = new RecentLines();

        static synchronized void install() {
            if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
                return;
            }
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
            if (!root.isAttached(INSTANCE)) {
                INSTANCE.setName("stubRecentLines");
                INSTANCE.setContext(context);
                INSTANCE.start();
                root.addAppender(INSTANCE);
            }
        }

        static List<String> snapshot() {
            synchronized (LINES) {
                return new ArrayList<>(LINES);
            }
        }

        @Override
        protected void append(ILoggingEvent e) {
            String line = e.getTimeStamp() + " " + e.getLevel() + " [" + e.getThreadName() + "] " + e.getLoggerName()
                    + " - " + e.getFormattedMessage();
            synchronized (LINES) {
                if (LINES.size() == MAX) {
                    LINES.removeFirst();
                }
                LINES.addLast(line);
            }
        }
    }
}
