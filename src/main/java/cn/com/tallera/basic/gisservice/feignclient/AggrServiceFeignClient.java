/*
 * Implements the aggregate-service operations by forwarding each call to AggrServiceFeign and
 * unwrapping the reply with getData, which throws a KqException on any non-success code. Every
 * method accepts an optional target URI. It forwards the first one given, or the default
 * gis-service address when none is given.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IAggrService;
import cn.com.tallera.basic.gisservice.feign.AggrServiceFeign;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class AggrServiceFeignClient extends BaseFeignClient implements IAggrService {

    @Autowired
    AggrServiceFeign aggrServiceFeign;

    @Override
    public String add(KqServiceDeployParams params, List<String> serviceTags, URI... specialUri) {
        return getData(aggrServiceFeign.add(params, serviceTags, getUri(specialUri)));
    }

    @Override
    public boolean delete(String group_guid, String serviceName, boolean forcedelete, URI... specialUri) {
        // The reply's result is discarded, and reaching the return means the server reported
        // success, so the method either returns true or throws.
        getData(aggrServiceFeign.delete(group_guid, serviceName, forcedelete, getUri(specialUri)));
        return true;
    }

    @Override
    public List<AggrServiceInfo> get(URI... specialUri) {
        // Returns the server's list as given; a success reply with no result gives null.
        return getData(aggrServiceFeign.get(getUri(specialUri)));
    }

    @Override
    public AggrServiceInfo getByName(String servicegroup, URI... specialUri) {
        return getData(aggrServiceFeign.getByName(servicegroup, getUri(specialUri)));
    }

    @Override
    public boolean stopSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI... specialUri) {
        // Same pattern as delete: true on success, otherwise getData's exception propagates.
        getData(aggrServiceFeign.stopSubService(servicegroup, service_guid, params, getUri(specialUri)));
        return true;
    }

    @Override
    public boolean startSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI... specialUri) {
        getData(aggrServiceFeign.startSubService(servicegroup, service_guid, params, getUri(specialUri)));
        return true;
    }

    @Override
    public AggrServiceInfo addSubService(String servicegroup, String service_url, String aliasname, String description, String metersperdegree, String serviceToken, KqServiceDeployParams params, URI... specialUri) {
        // metersperdegree is not among the forwarded arguments; the rest keep their order, with
        // serviceToken before params.
        return getData(aggrServiceFeign.addSubService(servicegroup, service_url, aliasname, description, serviceToken, params, getUri(specialUri)));
    }

    @Override
    public boolean deleteSubService(String servicegroup, String service_guid, URI... specialUri) {
        getData(aggrServiceFeign.deleteSubService(servicegroup, service_guid, getUri(specialUri)));
        return true;
    }

}
