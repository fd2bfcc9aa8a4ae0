/*
 * Copies selected headers from the current servlet request onto each outgoing Feign request. It
 * returns without action when no servlet request is bound to the current thread. Header names are
 * matched case-insensitively against an allow-list. Blank values are skipped.
 */
package cn.com.tallera.basic.config;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collection;
import java.util.Enumeration;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class FeignHeaderConfig implements RequestInterceptor {

    /**
     * Public so other code can reuse the basic list; the internal list below extends it.
     */
    public final static Collection<String> ALLOW_HEADS_BASIC = CollUtil.toList("sw8", "sw8-x", "sw8-correlation",
            "lang", "client",
            "serviceName", "SrcHost", "userId",
            GlobalConstants.PARAM_TOKEN, "cip", "key_current_tenant_code");

    /**
     * All entries are lowercased once, so lookups need only lowercase the incoming name; e.g.
     * X-Forwarded-For matches x-forwarded-for.
     */
    private final static Collection<String> ALLOW_HEADS = CollUtil.union(ALLOW_HEADS_BASIC,
            CollUtil.toList("X-Real-IP", "x-forwarded-for", "authorization")).stream()
            .map(String::toLowerCase).collect(Collectors.toList());

    @Override
    public void apply(RequestTemplate template) {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return;
        }
        HttpServletRequest request = attributes.getRequest();
        Enumeration<String> names = request.getHeaderNames();

        if (names == null) {
            return;
        }

        while (names.hasMoreElements()) {
            String key = names.nextElement();
            if (!ALLOW_HEADS.contains(key.toLowerCase())) {
                continue;
            }
            // getHeader returns only the first value of a header that has several.
            String values = request.getHeader(key);
            if (StrUtil.isBlank(values)) {
                continue;
            }
            template.header(key, values);
        }
    }
}
