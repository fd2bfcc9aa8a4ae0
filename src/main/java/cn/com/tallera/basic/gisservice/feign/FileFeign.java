/*
 * Declares an HTTP client for the disk folder endpoints of gis-service: listing a directory,
 * checking a path, creating a folder, uploading a file in chunks and downloading a file. Every
 * method takes an unannotated URI, which Feign uses as the base address of that request in place
 * of the one resolved from the service name, so callers choose the host on each call.
 */
package cn.com.tallera.basic.gisservice.feign;

import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.common.model.KqGisServiceRespEntity;

import com.netflix.ribbon.proxy.annotation.Hystrix;

import feign.Feign;
import feign.Headers;
import feign.Response;

import java.net.URI;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * The base path is KQGIS_CTX_PATH, or /kqgis when it is unset. contextId separates this client
 * from the other gis-service clients, and FileFallbackFactory supplies failure replies. upload
 * sends a multipart form with the file as the part named file, and sends origSize, chunkSize,
 * fileName, chunks and chunk as string query parameters. download returns the raw feign.Response
 * rather than a decoded entity. The caller reads the bytes from its body and, since Response is
 * Closeable, should close it; the fallback gives null there.
 */
@ConditionalOnClass(
        {Feign.class, Hystrix.class}
)
@FeignClient(contextId = "FileFeign", name = "gis-service", path = "${KQGIS_CTX_PATH:/kqgis}", fallbackFactory = FileFallbackFactory.class)
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public interface FileFeign {

    /**
     * 读取目录
     * @param filePath
     * @param includeSuffix
     * @param fileOnly
     * @param specialUri
     * @return
     */
    @GetMapping("/folder/disk/getDirectory")
    KqGisServiceRespEntity<NetDirectoryDTO> getdirs(@RequestParam(required = false) String filePath,
                                                          @RequestParam(required = false) String includeSuffix,
                                                          @RequestParam(defaultValue = "false") Boolean fileOnly,
                                                          URI specialUri);

    /**
     * 文件是否存在
     * @param filePath
     * @param specialUri
     * @return
     */
    @GetMapping("/folder/disk/checkFilePath")
    KqGisServiceRespEntity<Boolean> exist(@RequestParam String filePath, URI specialUri);

    /**
     * 创建目录
     * @param filePath
     * @param folderName
     * @param specialUri
     * @return
     */
    @PostMapping("/folder/disk/mkdirs")
    KqGisServiceRespEntity<Boolean> mkdirs(@RequestParam String filePath,
                                           @RequestParam String folderName, URI specialUri);

    /**
     * 上传文件
     * @param filePath
     * @param file
     * @param origSize
     * @param chunkSize
     * @param fileName
     * @param chunks
     * @param chunk
     * @param specialUri
     * @return
     */
    @PostMapping(value = "/folder/disk/uploadFile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    KqGisServiceRespEntity<Map<String, Object>> upload(@RequestParam String filePath,
                                                       @RequestPart(value = "file") MultipartFile file,
                                                       @RequestParam String origSize,
                                                       @RequestParam String chunkSize,
                                                       @RequestParam String fileName,
                                                       @RequestParam String chunks,
                                                       @RequestParam String chunk,
                                                       URI specialUri);

    /**
     * 下载文件
     * @param filePath
     * @param specialUri
     * @return
     */
    @GetMapping("/folder/disk/downloadFile")
    @Headers("Content-Type: application/octet-stream")
    Response download(@RequestParam("filePath") String filePath, URI specialUri);
}
