/*
 * Stand-in for the GIS server "gis-service" (KQGIS): the Spring Boot configuration serving all its
 * controllers under the context path /kqgis, with their shared in-memory state (GisServerState), and the
 * shared /inner/... observability endpoints.
 */
package stubs.gisservice;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

import stubs.ObservabilityController;

@Configuration
@EnableAutoConfiguration
@PropertySource("classpath:stubs/gisservice/gis-service.properties")
@Import({GisServerState.class, ServiceManagerController.class, ServiceRestController.class,
        AggregationController.class, DataCatalogController.class, DataServiceController.class,
        FileController.class, OtherController.class, ObservabilityController.class})
public class GisServerStub {
}
