/*
 * Checks the gateway port-list client in microservice mode. The configured client must answer
 * SUCCESS with "9081" and "9082". A second client of the same interface and fallback factory is
 * pointed at a closed loopback port, and its fallback must answer SERVICE_UNAVAILABLE with the
 * unreachable address.
 */
package cn.com.tallera.basic.apigateway;

import static cn.com.tallera.basic.Mode.M;
import static org.assertj.core.api.Assertions.assertThat;

import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.hutool.core.net.NetUtil;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.openfeign.FeignClientFactoryBean;

/**
 * J17 API 网关多子域端口列表（微服务模式）：网关所配置的端口；网关不可达时为降级的答复
 */
class ApiGatewayTest {

    @Test
    void multiPortListComesFromTheGatewayOrTheFallback() {
        KqRespEntity<String[]> list = M.bean(ApiGatewayFeignService.class).list();
        assertThat(list.getCode()).isEqualTo(KqRespCode.SUCCESS.getCode());
        assertThat(list.getData()).containsExactly("9081", "9082");

        // 同一接口、同一降级工厂，指向关闭的端口
        int closed = NetUtil.getUsableLocalPort();
        // setUrl sends the request straight to that address instead of resolving the name through
        // discovery. The empty path leaves the interface's own mappings unchanged.
        FeignClientFactoryBean factory = new FeignClientFactoryBean();
        factory.setType(ApiGatewayFeignService.class);
        factory.setName("j17-down");
        factory.setContextId("j17-down");
        factory.setUrl("http://127.0.0.1:" + closed);
        factory.setPath("");
        factory.setFallbackFactory(ApiGatewayFeignService.ApiGatewayFeignServiceFallbackFactory.class);
        factory.setApplicationContext(M.context());
        factory.setBeanFactory(M.context().getBeanFactory());
        KqRespEntity<String[]> down = ((ApiGatewayFeignService) factory.getObject()).list();
        assertThat(down.getCode()).isEqualTo(KqRespCode.SERVICE_UNAVAILABLE.getCode());
        // The fallback's data must be exactly one string that names the host and port that failed.
        assertThat(down.getData()).singleElement().asString().contains("127.0.0.1:" + closed);
    }
}
