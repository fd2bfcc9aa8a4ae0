package cn.com.tallera.basic.gismanager.feignclient;

import cn.com.tallera.basic.gismanager.ICallbackGISService;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Feign Client 实现 gis-manager 功能
 *
 */
@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class CallbackGISServiceFeignClient extends cn.com.tallera.basic.gisservice.feignclient.BaseFeignClient
        implements ICallbackGISService {

    @Override
    public boolean save(String serviceName, String owner, Integer cid, String nodeUrl) {
        return false;
    }

    @Override
    public boolean updateProps(String serviceName, String nodeUrl) {
        return false;
    }

    @Override
    public boolean remove(String serviceName, String nodeUrl) {
        return false;
    }

    @Override
    public boolean addFolder(String folderName, String aliasName, String description, String nodeUrl) {
        return false;
    }

    @Override
    public boolean updateFolder(String folderName, String aliasName, String description) {
        return false;
    }

    @Override
    public boolean removeFolder(String folderName, String nodeUrl) {
        return false;
    }

    @Override
    public String savePermission(String serviceName, String serviceType, String loginName, String uaToken, List<String> serviceTags, boolean isRegisterNode) {
        return null;
    }
}
