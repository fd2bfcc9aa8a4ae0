/*
 * Declares an HTTP client for the system folder manager endpoints of gis-service: listing,
 * creating, deleting and updating folders. Each request goes to the base address given in its URI
 * argument instead of the one resolved by name.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.com.tallera.common.model.kqgis.KqFolder;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;

import java.net.URI;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The base path is KQGIS_CTX_PATH, or /kqgis when it is unset. contextId separates this client
 * from the other gis-service clients, and FolderServiceFallbackFactory supplies failure replies.
 * The list call fixes gettypelist=true in its mapping, so that query is sent on every call.
 * Create, delete and update all use POST with query parameters, and aliasname and description are
 * optional and may be null.
 */
@FeignClient(contextId = "FolderServiceFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = FolderServiceFallbackFactory.class)
@ConditionalOnClass(
    {Feign.class, Hystrix.class}
)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface FolderServiceFeign {

    /**
     * 获取系统目录列表
     * @param specialUri
     * @return
     */
    @GetMapping("/manager/getfolderlist?gettypelist=true")
    KqGisServiceRespEntity<List<KqFolder>> get(URI specialUri);

    /**
     * 添加系统目录
     * @param name
     * @param aliasname
     * @param description
     * @param specialUri
     * @return
     */
    @PostMapping("/manager/createfolder")
    KqGisServiceRespEntity<String> add(@RequestParam("name") String name,
                                       @RequestParam(value = "aliasname", required = false) String aliasname,
                                       @RequestParam(value = "description", required = false) String description,
                                       URI specialUri);

    /**
     * 删除系统目录
     * @param name
     * @param specialUri
     * @return
     */
    @PostMapping("/manager/deletefolder")
    KqGisServiceRespEntity<String> delete(@RequestParam("name") String name,
                                          URI specialUri);

    /**
     * 更新系统目录
     * @param name
     * @param aliasname
     * @param description
     * @param specialUri
     * @return
     */
    @PostMapping("/manager/setfolder")
    KqGisServiceRespEntity<String> update(@RequestParam("name") String name,
                                          @RequestParam(value = "aliasname", required = false) String aliasname,
                                          @RequestParam(value = "description", required = false) String description,
                                          URI specialUri);
}
