/*
 * Builds Wicket mock servlet requests and responses for calling local controllers in-process, and
 * reads the real current request from Spring. newRequest binds each request to one MockApplication
 * and MockServletContext, both created on first use and shared through static fields, and gives it
 * a new session. It also adds a uriRoot parameter pointing at this server, copies headers from
 * KqHttpHeadersContextHolder, and sets method and URL. The setParam overloads flatten values into
 * string parameters, and addFile switches a request to multipart.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.hystrix.KqHttpHeadersContextHolder;
import cn.com.tallera.common.model.BytesMultipartFile;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.wicket.Application;
import org.apache.wicket.mock.MockApplication;
import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.apache.wicket.protocol.http.mock.MockHttpSession;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class BaseServiceImpl {

	protected static final String MULTIPART = "multipart/form-data";
	// service path
	private static String uriRoot = null;
	private static Application application = null;
	private static ServletContext servletContext = null;

	/**
	 * currentRequestAttributes throws when no request is bound to the thread, so this returns null
	 * outside a web request, as does getResponse.
	 */
	public static HttpServletRequest getRequest() {
		try {
			RequestAttributes ra = RequestContextHolder.currentRequestAttributes();
			return ((ServletRequestAttributes) ra).getRequest();
		} catch (Exception e) {
			return null;
		}
	}

	public static HttpServletResponse getResponse() {
		try {
			RequestAttributes ra = RequestContextHolder.currentRequestAttributes();
			return ((ServletRequestAttributes) ra).getResponse();
		} catch (Exception e) {
			return null;
		}
	}

	public static HttpServletResponse newResponse(MockHttpServletRequest request) {
		MockHttpServletResponse response = new MockHttpServletResponse(request);
		// UTF-8 matches the decoding RequestHandler.invoke uses when it reads the body back.
		response.setCharacterEncoding("UTF-8");
		return response;
	}

	public static MockHttpServletRequest addFile(MockHttpServletRequest request, File file, String fileName) {
		// Multipart mode is switched on even when no file is given.
		request.setUseMultiPartContentType(true);
		if (file == null) {
			return request;
		}
		request.addFile(fileName, new org.apache.wicket.util.file.File(file), MULTIPART);
		return request;
	}

	/**
	 * Each file is added under its getName() field name, using its original filename as the file
	 * path; null entries and entries without an original filename are skipped.
	 */
	public static MockHttpServletRequest addFile(MockHttpServletRequest request, BytesMultipartFile... file) {
		request.setUseMultiPartContentType(true);
		if (file == null || file.length == 0) {
			return request;
		}
		for (int i = 0; i < file.length; i++) {
			if (file[i] != null && file[i].getOriginalFilename() != null) {
				request.addFile(file[i].getName(),
						new org.apache.wicket.util.file.File(file[i].getOriginalFilename()), MULTIPART);
			}
		}
		return request;
	}

	public static MockHttpServletRequest newRequest() {
		return new MockHttpServletRequest(getApp(), getSession(), getContext());
	}

	public static MockHttpServletRequest newRequest(String uri) {
		return newRequest(uri, null);
	}

	/**
	 * A blank method defaults to GET; default parameters and headers are set before the URL.
	 */
	public static MockHttpServletRequest newRequest(String uri, String method) {
		if (StrUtil.isBlank(method)) {
			method = HttpMethod.GET.name();
		}
		MockHttpServletRequest request = new MockHttpServletRequest(getApp(), getSession(), getContext());
		addDefaultParams(request);
		addHeader(request);
		request.setMethod(method);
		request.setURL(uri);
		return request;
	}

	private static MockHttpServletRequest addHeader(MockHttpServletRequest request) {
		HttpHeaders headers = KqHttpHeadersContextHolder.get();
		if (headers != null && !headers.isEmpty()) {
			headers.forEach((key, values) -> values.forEach(value -> request.addHeader(key, value)));
		}
		return request;
	}

	private static void addDefaultParams(MockHttpServletRequest request) {
		if (uriRoot == null) {
			String ip = GlobalConstants.LOCAL_HOST;
			String port = System.getProperty("server.port");
			String contextPath = System.getProperty("server.servlet.context-path");
			uriRoot = "http://" + ip + ":" + port + contextPath;
		}
		request.setParameter("uriRoot", uriRoot);
	}

	public static MockHttpServletRequest setParam(MockHttpServletRequest request, Object param) {
		if (param == null) {
			return request;
		}
		// The param must serialize to a JSON object. Null fields become empty strings, strings
		// pass through, and anything else becomes JSON text, so 5 becomes "5" and a list becomes
		// ["a","b"].
		JSONObject json = (JSONObject) JSON.toJSON(param);
		json.keySet().forEach(k -> {
			Object val = json.get(k);
			if (val == null) {
				request.setParameter(k, "");
			} else if (val instanceof String) {
				request.setParameter(k, val.toString());
			} else {
				request.setParameter(k, JSON.toJSONString(val));
			}
		});
		return request;
	}

	public static MockHttpServletRequest setParam(MockHttpServletRequest request, String name, Object param) {
		if (param == null) {
			return request;
		}
		// Character sequences are used as is; any other value, such as a list of tags, is sent as
		// its JSON text.
		if (param instanceof CharSequence) {
			request.setParameter(name, param.toString());
		} else {
			request.setParameter(name, JSON.toJSONString(param));
		}

		return request;
	}

	public static MockHttpServletRequest setParam(MockHttpServletRequest request, String name, Object param, Object defaultValue) {
		// Unlike the other overloads, null falls back to defaultValue, and when both are null,
		// String.valueOf yields "null".
		Object value = param == null ? defaultValue : param;
		request.setParameter(name, String.valueOf(value));
		return request;
	}

	/**
	 * Replaces each occurrence of the braced placeholder, so format("/m/{g}/x", "g", "roads")
	 * gives "/m/roads/x".
	 */
	public static String format(String template, String placeholder, String value) {
		return template.replace("{" + placeholder + "}", value);
	}

	private static Application getApp() {
		if (application != null) {
			return application;
		}
		return application = new MockApplication();
	}

	private static ServletContext getContext() {
		if (servletContext != null) {
			return servletContext;
		}
		return servletContext = new MockServletContext(getApp(), "");
	}

	/**
	 * Each request gets a new session that shares the one servlet context.
	 */
	private static HttpSession getSession() {
		return new MockHttpSession(getContext());
	}
}
