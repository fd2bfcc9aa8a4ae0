/*
 * Stand-in for "api-gateway": only /inner/multiport/list (apigateway/ApiGatewayFeignService), answering the
 * sub-domain ports it is configured with (property stub.gateway.multiport.ports, comma separated).
 */
package stubs.gateway;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAutoConfiguration
@Import(MultiPortController.class)
public class ApiGatewayStub {
}
