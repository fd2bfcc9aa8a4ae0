/*
 * Performs service-group (aggregation) operations by building mock requests for the local
 * /aggregation/manager endpoints and dispatching them in-process through RequestHandler rather
 * than over HTTP. Each method builds a request with newRequest, fills its parameters, then calls
 * invoke with positional arguments that must match the target handler method, ending with the
 * request and a fresh mock response. The bean exists only when spring.cloud.consul.enabled is
 * "false". The specialUri arguments are not read here.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IAggrService;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;
import cn.com.tallera.common.model.KqServiceDeployParams;
import cn.com.tallera.common.model.kqgis.AggrServiceInfo;
import cn.com.tallera.common.util.CommonUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class AggrServiceImpl extends BaseServiceImpl implements IAggrService {

	@Autowired
	RequestHandler requestHandler;

	@Override
	public String add(KqServiceDeployParams params, List<String> serviceTags, URI... specialUri) {
		// POST request; serviceTags is added as JSON array text because it is not a CharSequence.
		MockHttpServletRequest request = newRequest("/aggregation/manager/addservicegroup", HttpMethod.POST.name());
		setParam(request, params);
		setParam(request, "serviceTags", serviceTags);
		// The leading string and the request/response pair are passed positionally to the matched
		// handler, so their number and order must match its parameters.
		return requestHandler.invoke(request, "addservicegroup", request, newResponse(request));
	}

	@Override
	public boolean delete(String group_guid, String serviceName, boolean forcedelete, URI... specialUri) {
		MockHttpServletRequest request = newRequest("/aggregation/manager/deleteservicegroup");
		request.setParameter("group_guid", group_guid);
		request.setParameter("serviceName", serviceName);
		request.setParameter("forcedelete", String.valueOf(forcedelete));
		// Returns true whenever invoke returns; any failure surfaces earlier as KqException.
		requestHandler.invoke(request, "deleteservicegroup", request, newResponse(request));
		return true;
	}

	@Override
	public List<AggrServiceInfo> get(URI... specialUri) {
		MockHttpServletRequest request = newRequest("/aggregation/manager/getservicegrouplist");
		// The payload is assigned as a JSONArray, so the handler's result must be a JSON array.
		JSONArray result = requestHandler.invoke(request, "getservicegrouplist", request, newResponse(request));
		return CommonUtil.toList(result, AggrServiceInfo.class);
	}

	@Override
	public AggrServiceInfo getByName(String servicegroup, URI... specialUri) {
		// The group name is substituted into the path so the mapping matches the group-specific
		// URI; it is also passed as the first handler argument.
		String uri = format("/aggregation/manager/{servicegroup}/getinfo", "servicegroup", servicegroup);
		MockHttpServletRequest request = newRequest(uri);
		JSONObject result = requestHandler.invoke(request, servicegroup, "getinfo", request, newResponse(request));
		return CommonUtil.toObject(result, AggrServiceInfo.class);
	}

	@Override
	public boolean stopSubService(String servicegroup, String service_guid, KqServiceDeployParams params,
			URI... specialUri) {
		String uri = format("/aggregation/manager/{servicegroup}/pauseservice", "servicegroup", servicegroup);
		MockHttpServletRequest request = newRequest(uri);
		// setParam returns the same request, which allows the chained call that adds service_guid.
		setParam(request, params).setParameter("service_guid", service_guid);
		requestHandler.invoke(request, servicegroup, "pauseservice", request, newResponse(request));
		return true;
	}

	@Override
	public boolean startSubService(String servicegroup, String service_guid, KqServiceDeployParams params,
			URI... specialUri) {
		String uri = format("/aggregation/manager/{servicegroup}/resumeservice", "servicegroup", servicegroup);
		MockHttpServletRequest request = newRequest(uri);
		setParam(request, params).setParameter("service_guid", service_guid);
		requestHandler.invoke(request, servicegroup, "resumeservice", request, newResponse(request));
		return true;
	}

	@Override
	public AggrServiceInfo addSubService(String servicegroup, String service_url, String aliasname, String description,
			String metersperdegree, String serviceToken, KqServiceDeployParams params, URI... specialUri) {
		String uri = format("/aggregation/manager/{servicegroup}/addservice", "servicegroup", servicegroup);
		// POST request whose parameters are the new member service's details plus the flattened
		// deploy params.
		MockHttpServletRequest request = newRequest(uri, HttpMethod.POST.name());
		request.setParameter("service_url", service_url);
		request.setParameter("aliasname", aliasname);
		request.setParameter("description", description);
		request.setParameter("metersperdegree", metersperdegree);
		request.setParameter("serviceToken", serviceToken);
		setParam(request, params);
		// The payload is read as a JSONObject and converted to AggrServiceInfo.
		JSONObject result = requestHandler.invoke(request, servicegroup, "addservice", request, newResponse(request));
		return CommonUtil.toObject(result, AggrServiceInfo.class);
	}

	@Override
	public boolean deleteSubService(String servicegroup, String service_guid, URI... specialUri) {
		String uri = format("/aggregation/manager/{servicegroup}/deleteservice", "servicegroup", servicegroup);
		MockHttpServletRequest request = newRequest(uri);
		request.setParameter("service_guid", service_guid);
		requestHandler.invoke(request, servicegroup, "deleteservice", request, newResponse(request));
		return true;
	}

}
