/*
 * Sends Feign's request and response log lines to an slf4j logger of the given name, and writes
 * them only at debug level.
 */
package cn.com.tallera.basic.config;

import feign.Logger;

import org.slf4j.LoggerFactory;

/**
 * 调试用 Feign 日志：按给定名称输出到 slf4j
 */
public class FeignDebugLogger extends Logger {

    private final org.slf4j.Logger logger;

    public FeignDebugLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    @Override
    protected void log(String configKey, String format, Object... args) {
        // The level is checked first, so String.format is skipped when debug is off; methodTag
        // puts the config key in front of each line.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format(methodTag(configKey) + format, args));
        }
    }
}
