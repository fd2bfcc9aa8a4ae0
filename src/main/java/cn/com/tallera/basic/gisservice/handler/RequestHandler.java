/*
 * Runs a Spring MVC controller method in-process for a prepared request and turns its outcome into
 * the payload of a KqGisServiceRespEntity. invoke asks the RequestMappingHandlerMapping for the
 * handler matching the request and calls it reflectively with the caller's arguments. It then
 * unwraps the result in one of three ways: a response entity is used as is, a String is parsed as
 * JSON, and anything else is read back from the mock response passed as the last argument. Each
 * outcome is logged as one JSON line by writeLog, which shortens large map or list results to
 * about 512 characters. Failures reach the caller as KqException.
 */
package cn.com.tallera.basic.gisservice.handler;

import cn.com.tallera.basic.gisservice.dto.GISServiceDTO;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqGisServiceRespCode;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.kqgis.BaseServiceInfo;
import cn.com.tallera.common.model.kqgis.CommonServiceInfo;
import cn.com.tallera.common.model.kqgis.KqBaseService;
import cn.com.tallera.common.model.kqgis.KqFolderService;
import cn.com.tallera.common.util.CommonUtil;
import cn.com.tallera.common.util.JacksonUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Pair;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component("serviceRequestHandler")
public class RequestHandler {

	private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

	/**
	 * The Spring bean that resolves a request's URI and HTTP method to the annotated controller
	 * method that serves it.
	 */
	@Autowired
	@Qualifier("requestMappingHandlerMapping")
	private RequestMappingHandlerMapping handlerMapping;

	/**
	 * The args go straight to Method.invoke, so their count, order and types must match the
	 * handler method's parameters. When the handler writes its body instead of returning it, the
	 * last argument must be a MockHttpServletResponse. The payload is cast unchecked to whatever T
	 * the caller assigns it to, such as JSONArray or JSONObject, and null is returned when the
	 * entity carries no result.
	 */
	public <T> T invoke(HttpServletRequest request, Object... args) {
		// Declared outside the try so the catch blocks can log it; it stays null if handler lookup
		// fails, and writeLog then omits request parameters.
		Method method = null;
		try {
			Pair<Method, Object> pair = invokeHandlerMethod(request, args);
			method = pair.getKey();
			Object result = pair.getValue();
			KqGisServiceRespEntity<?> respEntity = null;
			if (result instanceof KqGisServiceRespEntity) {
				respEntity = (KqGisServiceRespEntity<?>) result;
			} else if (result instanceof String) {
				respEntity = JSON.parseObject(result.toString(), KqGisServiceRespEntity.class);
				// A String reply with code "success" but no result is rebuilt through makeResp
				// with the SUCCESS code, keeping only its message.
				if ("success".equals(respEntity.getResultCode())
						&& respEntity.getResult() == null) {
					respEntity = KqGisServiceRespEntity.makeResp(KqGisServiceRespCode.SUCCESS, null,
							respEntity.getMessage());
				}
			} else {
				// The handler returned neither an entity nor a String, so its body is read back
				// from the response object, decoded as UTF-8 to match newResponse.
				MockHttpServletResponse response = (MockHttpServletResponse) args[args.length - 1];
				String responseText = new String(response.getBinaryContent(), "utf-8");
				// An empty body counts as a failure and is logged and thrown with a fixed message.
				if (StrUtil.isEmpty(responseText)) {
					writeLog(request, method, null, "查询结果为空", args);
					throw new KqException(KqRespCode.BAD_REQUEST, "查询结果为空");
				} else if ("/manager/services/list".equals(request.getRequestURI())) {
					respEntity = serviceListParse(responseText);
				} else {
					respEntity = JSON.parseObject(responseText, KqGisServiceRespEntity.class);
				}
			}
			// An "error" code from any of the three paths becomes a KqException carrying the
			// handler's message.
			if ("error".equals(respEntity.getResultCode())) {
				writeLog(request, method, null, respEntity.getMessage(), args);
				throw new KqException(KqRespCode.BAD_REQUEST, respEntity.getMessage());
			}
			writeLog(request, method, respEntity, null, args);
			if (respEntity.getResult() == null) {
				return null;
			}
			try {
				return (T) respEntity.getResult();
			} catch (Exception e) {
				writeLog(request, method, null, respEntity.getMessage(), args);
			}
		} catch (KqException e) {
			writeLog(request, method, null, e.getMessage(), args);
			throw e;
		} catch (Exception e) {
			writeLog(request, method, null, e.getMessage(), args);
			throw new KqException(e, KqRespCode.BAD_REQUEST, e.getMessage());
		}
		return null;
	}

	/**
	 * Only the handler method itself runs; the interceptors in the execution chain are not
	 * applied. The Method is returned with the value so invoke can log parameter names.
	 */
	private Pair<Method, Object> invokeHandlerMethod(HttpServletRequest request, Object... args) throws Exception {

		HandlerExecutionChain executionChain = handlerMapping.getHandler(request);
		if (executionChain == null) {
			throw new ServletException("Not found for URI: " + request.getRequestURI());
		}
		// RequestMappingHandlerMapping yields HandlerMethod handlers, so this cast holds for any
		// match it returns.
		HandlerMethod handlerMethod = (HandlerMethod) executionChain.getHandler();
		Object result;
		try {
			result = handlerMethod.getMethod().invoke(handlerMethod.getBean(), args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the controller's own exception reaches invoke; an
			// Error stays wrapped in the InvocationTargetException.
			throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
		}
		return new Pair<>(handlerMethod.getMethod(), result);
	}

	/**
	 * <pre>
	 * 目录条件下服务的结果解析
	 * </pre>
	 */
	private KqGisServiceRespEntity<?> serviceListParse(String responseText) {
		// An error envelope is returned untouched so invoke throws with its message.
		KqGisServiceRespEntity resp = JSON.parseObject(responseText, KqGisServiceRespEntity.class);
		if ("error".equals(resp.getResultCode())) {
			return resp;
		}
		JSONObject result = (JSONObject) resp.getResult();
		List<KqBaseService> baseServices = ListUtil.list(false);
		JSONArray services = result.getJSONArray("services");
		if (!CollUtil.isEmpty(services)) {
			for (Object obj : services) {
				JSONObject s = (JSONObject) obj;
				// A missing or false "isfolder" maps the entry to BaseServiceInfo; true maps it to
				// KqFolderService.
				boolean isFolder = Boolean.TRUE.equals(s.getBoolean("isfolder"));
				Class<?> clazz = isFolder ? KqFolderService.class : BaseServiceInfo.class;
				baseServices.add((KqBaseService) s.toJavaObject(clazz));
			}
		}
		// The raw result is replaced by a GISServiceDTO holding the typed services and the
		// "commonservices" array converted to CommonServiceInfo.
		return resp.setResult(new GISServiceDTO(baseServices,
				CommonUtil.toList(result.getJSONArray("commonservices"), CommonServiceInfo.class)));
	}

	/**
	 * 写日志
	 */
	private void writeLog(HttpServletRequest request, Method method, KqGisServiceRespEntity<?> resp, String errorMsg,
			Object... args) {
		// Successful calls are logged at info; calls without a response entity are logged at error
		// with resultcode "error" and the given message.
		JSONObject json = new JSONObject();
		json.put("execFlag", "GISSERVICE-EXEC");
		json.put("request", request.getRequestURI());
		if (method != null) {
			Parameter[] params = method.getParameters();
			JSONObject requestParams = new JSONObject();
			// params[i] is paired with args[i]. Responses and uploaded files are skipped; a
			// request argument is expanded into its parameter map, with single-value arrays
			// flattened, so {"a":["1"]} logs as "a":"1". Other arguments are logged under their
			// reflected parameter name, which is argN unless the class was compiled with
			// -parameters.
			for (int i = 0; i < params.length; i++) {
				if (args[i] instanceof HttpServletResponse) {
					continue;
				} else if (args[i] instanceof HttpServletRequest) {
					for (Entry<String, String[]> e : request.getParameterMap().entrySet()) {
						int length = ArrayUtil.length(e.getValue());
						requestParams.put(e.getKey(), length == 1 ? e.getValue()[0] : e.getValue());
					}
				} else if (args[i] instanceof MultipartFile) {
					// uploaded files are not logged
				} else {
					requestParams.put(params[i].getName(), args[i]);
				}
			}
			json.put("requestParams", requestParams);
		}
		if (resp != null) {
			JSONObject responseResult = (JSONObject) JSON.toJSON(resp);
			if (responseResult.containsKey("result")) {
				Object resultBody = responseResult.get("result");
				if (resultBody != null) {
					// Only map and list results are shortened; other result types are logged
					// whole.
					if (resultBody instanceof Map) {
						resultBody = mapReduce((Map<?, ?>) resultBody, 512);
					} else if (resultBody instanceof List) {
						resultBody = listReduce((List<?>) resultBody, 512);
					}
					responseResult.put("result", resultBody);
				}
			}
			json.put("responseResult", responseResult);
			log.info(json.toString());
		} else {
			JSONObject responseResult = new JSONObject();
			responseResult.put("resultcode", "error");
			responseResult.put("message", errorMsg);
			json.put("responseResult", responseResult);
			log.error(json.toString());
		}

	}

	/**
	 * Returns the map unchanged when its Jackson JSON fits maxLength. Otherwise it copies entries
	 * in iteration order into an ordered map, re-serializing after each, and stops at the first
	 * entry that crosses the limit, then adds a "_more_" marker. For example, with entries of
	 * about 200 characters each and a limit of 512, the third entry crosses it, so two are kept
	 * plus the marker, and the result can still slightly exceed the limit.
	 */
	private Map<?, ?> mapReduce(Map<?, ?> map, int maxLength) {
		String json = JacksonUtil.toJSONString(map);
		if (json.length() <= maxLength) {
			return map;
		}
		Map<String, Object> m = MapUtil.newHashMap(true);
		for (Entry<?, ?> e : map.entrySet()) {
			m.put(e.getKey().toString(), e.getValue());
			json = JacksonUtil.toJSONString(m);
			if (json.length() > maxLength) {
				// A lone oversized first entry is kept, so the log still shows at least one entry.
				if (m.size() > 1) {
					m.remove(e.getKey().toString());
				}
				m.put("_more_", "...");
				break;
			}
		}
		return m;
	}

	/**
	 * Works like mapReduce for lists: map elements are first shortened on their own, the element
	 * that crosses maxLength is dropped unless it is the only one, and a plain "..." element marks
	 * the cut.
	 */
	private List<?> listReduce(List<?> list, int maxLength) {
		String json = JacksonUtil.toJSONString(list);
		if (json.length() <= maxLength) {
			return list;
		}
		List<Object> l = ListUtil.list(true);
		for (Object e : list) {
			if (e instanceof Map) {
				l.add(mapReduce((Map<?, ?>) e, maxLength));
			} else {
				l.add(e);
			}
			json = JacksonUtil.toJSONString(l);
			if (json.length() > maxLength) {
				if (l.size() > 1) {
					l.remove(l.size() - 1);
				}
				l.add("...");
				break;
			}
		}
		return l;
	}

}
