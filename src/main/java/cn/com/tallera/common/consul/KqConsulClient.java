/*
 * Looks up the registered instances of a service by name, through whichever Spring DiscoveryClient
 * bean is injected, whether Consul or another.
 */
package cn.com.tallera.common.consul;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;

/**
 * 注册中心查询：按服务名查询已注册的实例（Consul 发现客户端，或其他 DiscoveryClient）
 */
@Component
public class KqConsulClient {

    @Autowired
    private DiscoveryClient discoveryClient;

    /**
     * 查询名称下注册的服务实例
     *
     * @param serviceName 服务名称
     * @return 服务实例，未注册时为空列表
     */
    public List<ServiceInstance> queryByName(String serviceName) {
        // Returns the injected client's result directly, with no caching or filtering.
        return discoveryClient.getInstances(serviceName);
    }
}
