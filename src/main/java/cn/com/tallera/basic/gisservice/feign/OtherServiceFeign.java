/*
 * Declares the Feign client for the GIS server's scale-file import and export, registration
 * address, cluster check, gateway host and version endpoints, all under the context path from
 * KQGIS_CTX_PATH, defaulting to /kqgis.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.KqScaleModel;
import cn.com.tallera.common.model.KqServerInfo;
import cn.com.tallera.common.model.kqgis.KqServerVersion;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.net.URI;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * Failed calls are answered by OtherServiceFallbackFactory instead of throwing, and the bean
 * exists only under the same classpath and Consul conditions.
 */
@FeignClient(contextId = "OtherServiceFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = OtherServiceFallbackFactory.class)
@ConditionalOnClass({Feign.class, Hystrix.class})
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface OtherServiceFeign {

    // The file is sent as the multipart part named dataFile.
    @PostMapping(value = "/scaleFile/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    String importScaleConfig(@RequestPart("dataFile") MultipartFile file);

    @PostMapping("/scaleFile/export")
    String exportScaleConfig(@RequestBody KqScaleModel kqScaleModel);

    // A URI parameter makes Feign send the request to that base address instead of the one
    // resolved from the service name.
    @GetMapping("/rest/regaddr")
    KqGisServiceRespEntity<KqServerInfo> getRegAddress(URI specialUri);

    // gatewayAddr goes as a query parameter, while the URI still picks the target host.
    @GetMapping("/rest/cluster")
    KqGisServiceRespEntity<Boolean> exist(@RequestParam String gatewayAddr, URI specialUri);

    @GetMapping("/rest/getGatewayHostInServer")
    KqGisServiceRespEntity<String> getGatewayHostInServer(URI specialUri);

    @GetMapping("/manager/services/getversion")
    KqGisServiceRespEntity<KqServerVersion> getVersion(URI specialUri);

}
