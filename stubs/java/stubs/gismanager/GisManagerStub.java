/*
 * Stand-in for "gis-manager": the Spring Boot configuration serving its callback, cluster and service-info
 * endpoints (GisManagerController, with the advice that sends errors with their 4xx status) and the shared
 * /inner/... observability endpoints. An in-process host imports only GisManagerController.
 */
package stubs.gismanager;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import stubs.ObservabilityController;

@Configuration
@EnableAutoConfiguration
@Import({GisManagerController.class, GisManagerController.ErrorStatusAdvice.class, ObservabilityController.class})
public class GisManagerStub {
}
