/*
 * Stand-in for "monitor-service": only the /inner/... observability endpoints that
 * monitor/ObservabilityFeignService calls (served by the shared stubs.ObservabilityController).
 */
package stubs.monitor;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import stubs.ObservabilityController;

@Configuration
@EnableAutoConfiguration
@Import(ObservabilityController.class)
public class MonitorServiceStub {
}
