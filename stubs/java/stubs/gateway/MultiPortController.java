/*
 * Stand-in for the api-gateway's multi-port list endpoint (apigateway/ApiGatewayFeignService.list):
 * the ports come from the property stub.gateway.multiport.ports (comma separated, default 9081,9082).
 */
package stubs.gateway;

import cn.com.tallera.common.model.KqRespEntity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MultiPortController {

    @Value("${stub.gateway.multiport.ports:9081,9082}")
    private String[] ports;

    @GetMapping("/inner/multiport/list")
    public KqRespEntity<String[]> list() {
        return KqRespEntity.success(ports);
    }
}
