package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;

import java.net.URI;
import java.util.List;

public interface IAggrService {

    String add(KqServiceDeployParams deployParams, List<String> serviceNames, URI... kqIPURI);

    boolean delete(String name, String type, boolean deleteTag, URI... kqIPURI);

    List<AggrServiceInfo> get(URI... kqIPURI);

    AggrServiceInfo getByName(String name, URI... kqIPURI);

    boolean stopSubService(String aggrServiceName, String subServiceName, KqServiceDeployParams params, URI... kqIPURI);

    boolean startSubService(String aggrServiceName, String subServiceName, KqServiceDeployParams params, URI... kqIPURI);

    AggrServiceInfo addSubService(String aggrServiceName, String subServiceName, String subServiceType, String subServiceUrl, String token, String runMode, KqServiceDeployParams params, URI... kqIPURI);

    boolean deleteSubService(String aggrServiceName, String subServiceName, URI... kqIPURI);

}
