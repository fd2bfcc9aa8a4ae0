/*
 * Declares the operations on aggregated service groups: adding, listing, looking up and deleting a
 * group, and adding, removing, starting and stopping the sub-services inside a group. Every method
 * ends with a URI varargs parameter, so a caller may also pass no URI at all.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import java.net.URI;
import java.util.List;

public interface IAggrService {

    String add(KqServiceDeployParams params, List<String> serviceTags, URI... specialUri);

    boolean delete(String group_guid, String serviceName, boolean forcedelete, URI... specialUri);

    List<AggrServiceInfo> get(URI... specialUri);

    AggrServiceInfo getByName(String servicegroup, URI... specialUri);

    boolean stopSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI... specialUri);

    boolean startSubService(String servicegroup, String service_guid, KqServiceDeployParams params, URI... specialUri);

    /**
     * Every sub-service field, metersperdegree included, is passed as a String rather than a
     * number.
     */
    AggrServiceInfo addSubService(String servicegroup, String service_url, String aliasname, String description, String metersperdegree, String serviceToken, KqServiceDeployParams params, URI... specialUri);

    boolean deleteSubService(String servicegroup, String service_guid, URI... specialUri);

}
