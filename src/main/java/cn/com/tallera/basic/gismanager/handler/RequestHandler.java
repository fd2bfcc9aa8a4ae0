/*
 * Runs an internal call through Spring MVC's request mapping without an HTTP round trip. The
 * request only serves to find the mapped controller method, which is then invoked reflectively
 * with the caller's arguments. invoke converts whatever the method returns into a KqRespEntity,
 * turns a non-success code into a KqException and returns the data. Because the arguments go
 * straight to the method, their order and types must match its parameters, and the chain's
 * interceptors are not run.
 */
package cn.com.tallera.basic.gismanager.handler;

import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.model.KqRespEntity;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.protocol.http.mock.MockHttpServletResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 参考 WebMvcConfigurationSupport 请求处理
 * 
 */
@Component("managerRequestHandler")
public class RequestHandler {

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    RequestMappingHandlerMapping handlerMapping;

    /**
     * Spring MVC 执行请求分发
     *
     * @param request http请求参数
     * @param <T> data data类型
     * @return 返回kq-common标准数据包装
     */
    public <T> T invoke(HttpServletRequest request, Object... args) {
        try {
            Object result = invokeHandlerMethod(request, args);
            KqRespEntity<?> respEntity;
            if (result instanceof KqRespEntity) {
                respEntity = (KqRespEntity<?>) result;
            } else if (result instanceof String) {
                // 部分异常处理返回的是 KqRespEntity 转换成的 JSON
                respEntity = JSON.parseObject(result.toString(), KqRespEntity.class);
            } else {
                // 直接把结果写到 HttpServletResponse
                MockHttpServletResponse response = (MockHttpServletResponse) args[args.length - 1];
                // This branch needs the last argument to be a MockHttpServletResponse into which
                // the handler wrote its JSON body; the bytes are read as UTF-8.
                String responseText = new String(response.getBinaryContent(), "utf-8");
                if (StrUtil.isEmpty(responseText)) {
                    throw new KqException(KqRespCode.BAD_REQUEST, "查询结果为空");
                }
                respEntity = JSON.parseObject(responseText, KqRespEntity.class);
            }
            // For example, a handler result with code BAD_REQUEST and msg "m" makes this throw
            // KqException(BAD_REQUEST, "m").
            if (KqRespCode.SUCCESS.getCode() != respEntity.getCode()) {
                throw new KqException(KqRespCode.BAD_REQUEST, respEntity.getMsg());
            }
            if (respEntity.getData() == null) {
                // 只返回消息机构体的（例如 updateById 操作）
                return null;
            }
            try {
                return (T) respEntity.getData();
            } catch (Exception ignore) {
            }
        } catch (KqException e){
            // KqExceptions, including those the handler itself throws, pass through unchanged;
            // only other exceptions are wrapped below.
            throw e;
        } catch (Exception e) {
            throw new KqException(e, KqRespCode.BAD_REQUEST, e.getMessage());
        }
        return null;
    }

    /**
     * Spring MVC 执行请求分发
     *
     * @param request http请求参数
     * @return {@link Object}
     * @throws Exception ex
     */
    private Object invokeHandlerMethod(HttpServletRequest request, Object... args) throws Exception {
        // Matching uses the request's path and HTTP method, among other conditions, so POST and
        // DELETE on the same path reach different handlers.
        HandlerExecutionChain executionChain = handlerMapping.getHandler(request);
        if (executionChain == null) {
            // invoke catches this ServletException and wraps it as BAD_REQUEST.
            throw new ServletException("Not found for URI: " + request.getRequestURI());
        }
        HandlerMethod handlerMethod = (HandlerMethod) executionChain.getHandler();
        try {
            return handlerMethod.getMethod().invoke(handlerMethod.getBean(), args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so that the controller's own exception, such as a
            // KqException, reaches invoke; a thrown Error stays wrapped.
            throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
        }
    }
}
