/*
 * Replaces the Feign HTTP client with one that chooses, per request, between a direct OkHttp call
 * and a load-balanced call. The choice depends on the URL host. An IPv4 literal goes direct, and a
 * name that Consul knows goes through the load balancer. A name that DNS cannot resolve also goes
 * through the load balancer, and any other resolvable host goes direct. Before routing, every
 * request gets a fixed client header and, when thread-local request data exists, a userId header.
 * The client is registered only when Consul is enabled and Feign and Hystrix are present.
 */
package cn.com.tallera.basic.config;

import cn.com.tallera.common.constant.GlobalConstants;
import cn.com.tallera.common.consul.KqConsulClient;
import cn.com.tallera.common.util.RequestDataThreadLocalUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.TypeReference;
import cn.hutool.core.lang.Validator;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.netflix.hystrix.Hystrix;

import feign.Client;
import feign.Feign;
import feign.Request;
import feign.Response;
import feign.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.FeignClientsConfiguration;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * {@code CustomFeignClientConfig}
 *
 */
@Configuration
@Import(FeignClientsConfiguration.class)
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class CustomFeignClientConfig {

    /**
     * {@code 重写Client}
     */
    @Bean
    @ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
    public Client feignClient(LoadBalancerClientFactory loadBalancerClientFactory) {

        // A blocking load balancer is built from the factory so that service names can be resolved
        // to instances.
        LoadBalancerClient loadBalancerClient = new BlockingLoadBalancerClient(loadBalancerClientFactory);
        return new LoadBalancerFeignClientEx(loadBalancerClient, loadBalancerClientFactory);
    }


    /**
     * {@code LoadBalancerFeignClientEx}
     */
    public static class LoadBalancerFeignClientEx extends FeignBlockingLoadBalancerClient implements Client {

        static private final Logger log = LoggerFactory.getLogger(LoadBalancerFeignClientEx.class);

        public static final URI NONE_URI = URLUtil.toURI("http://gis-service" + GlobalConstants.GIS_SERVER_CONTEXT_PATH);

        private final Client delegate;

        /**
         * Create an instance that sends requests through an OkHttp client, load balanced when needed
         *  @param loadBalancerClient    loadBalancer Loadbalancer client delegate to
         * @param loadBalancerClientFactory factory to create Loadbalancer client specific to service
         */
        public LoadBalancerFeignClientEx(LoadBalancerClient  loadBalancerClient, LoadBalancerClientFactory loadBalancerClientFactory) {

            // The parent is given a fresh OkHttpClient as its delegate, so both the direct path
            // and the load-balanced path send over OkHttp.
            super(new OkHttpClient(), loadBalancerClient, loadBalancerClientFactory);

            // Keeps the parent's raw delegate so that direct calls can bypass the load balancer
            // lookup entirely.
            this.delegate = super.getDelegate();
        }

        /**
         * @param request 该请求已经通过feign构建处理，一个真实的调用抽象，可以用通用的LoadBalancer处理
         * @param options request options (such as connectTimeout, readTimeout, followRedirects)
         * @return {@code Response}
         * @throws IOException IO Exception
         */
        @Override
        public Response execute(Request request, Request.Options options) throws IOException {

            // The URI is parsed from the original URL only to read its host; headers are added
            // afterwards and do not change the URL.
            URI asUri = URI.create(request.url());
            log.info("### current url will send by feign is [ {} ]", asUri);

            // Headers are added before any routing decision, so every branch below sends the
            // enriched request.
            request = addExtraHeaders(request);

            String clientName = asUri.getHost();

            // 明确指定了IP地址，不通过负载均衡处理
            if (Validator.isIpv4(clientName)) {
                // Only IPv4 literals are caught here; any other host falls through to the name
                // checks.
                return delegate.execute(request, options);
            }

            // consul 注册名称
            if (isConsulServerName(clientName)) {
                // A name with at least one Consul registration is handed to the load balancer,
                // which replaces it with a real instance address.
                return super.execute(request, options);
            }

            // 检查是否DNS
            try {
                // The resolved address is discarded; the lookup only tests whether the host name
                // is resolvable.
                InetAddress.getByName(clientName);
            } catch (UnknownHostException e) {
                // A name that is neither in Consul nor resolvable by DNS is still tried through
                // the load balancer.
                return super.execute(request, options);
            }

            // 能解析的主机名直连
            return delegate.execute(request, options);
        }

        /**
         * {@code 是否存在Consul中的服务名称}
         * @param clientName {@code String}
         * @return boolean
         */
        private boolean isConsulServerName(String clientName) {
            // The Consul client is looked up from the Spring context on every call rather than
            // injected.
            KqConsulClient kqConsulClient = SpringUtil.getBean(KqConsulClient.class);
            if (kqConsulClient == null) {
                return false;
            }

            // A non-empty query result counts as a known service; an empty or null result returns
            // false.
            return CollUtil.isNotEmpty(kqConsulClient.queryByName(clientName));
        }

        /**
         * 添加额外的头：客户端名称、当前用户ID
         * @param request {@code Request}
         * @return 带有额外请求头的新请求（Feign 请求头不可修改）
         */
        private Request addExtraHeaders(Request request) {

            // The header map is read reflectively from the request's headers field and converted
            // to a mutable map type, because Request exposes no setter.
            Map<String, Collection<String>> headers = Convert.convert(new TypeReference<Map<String, Collection<String>>>() {
            }, ReflectUtil.getFieldValue(request, "headers"));

            // The client header value is fixed for every outgoing request and replaces any
            // existing value under that key.
            headers.put("client", Stream.of("gis-manager").collect(Collectors.toList()));

            // 补充当前登录用户ID
            Optional.ofNullable(RequestDataThreadLocalUtil.get()).ifPresent(s ->
                    headers.put("userId", Stream.of(RequestDataThreadLocalUtil.get().getUserId()).collect(Collectors.toList())));

            // A new Request is built with the same method, URL, body, charset and template, so
            // only the headers differ from the input.
            return Request.create(request.httpMethod(), request.url(), headers, request.body(), request.charset(),
                    request.requestTemplate());
        }
    }
}
