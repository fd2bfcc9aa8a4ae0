/*
 * Provides the file-service operations (directory listing, existence check, directory creation,
 * chunked upload, download) by delegating to an injected Feign interface, and the bean is created
 * only when the Spring property spring.cloud.consul.enabled is "true". Each pass-through method
 * runs the optional URIs through the inherited getUri and returns whatever the inherited getData
 * yields for the Feign response. download is the exception: it takes the raw Feign Response,
 * checks its status, streams the body into a new temp file and always closes the response.
 */
package cn.com.tallera.basic.gisservice.feignclient;

import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.basic.gisservice.feign.FileFeign;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.KqRespCode;
import cn.com.tallera.common.util.FileUtils;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import feign.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "true")
public class FileFeignClient extends BaseFeignClient implements IFileService {

    @Autowired
    FileFeign fileFeign;

    @Override
    public NetDirectoryDTO getdirs(String filePath, String includeSuffix, Boolean filterFile, URI... specialUri) {
        return getData(fileFeign.getdirs(filePath, includeSuffix, filterFile, getUri(specialUri)));
    }
    @Override
    public boolean exist(String filePath, URI... specialUri) {
        return getData(fileFeign.exist(filePath, getUri(specialUri)));
    }

    @Override
    public boolean mkdirs(String filePath, String folderName, URI... specialUri) {
        return getData(fileFeign.mkdirs(filePath, folderName, getUri(specialUri)));
    }

    @Override
    public Map<String, Object> upload(String filePath, MultipartFile file, String origSize, String chunkSize, String name, String chunks, String chunk, URI... specialUri) {
        return getData(fileFeign.upload(filePath, file, origSize, chunkSize, name, chunks, chunk, getUri(specialUri)));
    }

    @Override
    @SneakyThrows
    public File download(String filePath, URI... specialUri) {
        // The raw Response is used here instead of getData so that the body can be streamed to
        // disk, and a null response becomes a BAD_REQUEST KqException.
        Response response = fileFeign.download(filePath, getUri(specialUri));
        if (response == null) {
            throw new KqException(KqRespCode.BAD_REQUEST, "create service failed");
        }
        // The finally block closes the response on every exit, including each throw below.
        try {
            // Any status other than 200 is rethrown with the remote status code and reason phrase.
            if (response.status() != HttpStatus.OK.value()) {
                throw new KqException(response.status(), response.reason());
            }
            InputStream inputStream= response.body().asInputStream();
            // Hutool works on the last path segment: for /maps/road.tif the name is road.tif, the
            // prefix road and the suffix tif, so the temp file ends in .tif.
            String fileName = FileUtil.getName(filePath);
            String suffix = FileUtil.getSuffix(fileName);
            String prefix = FileUtil.getPrefix(fileName);
            if(StrUtil.isBlank(prefix)){
                throw new KqException(KqRespCode.BAD_REQUEST, "prefix null");
            }
            // Prefixes shorter than three characters are rejected before any temp file is created;
            // for /maps/ab.tif the prefix ab has length 2, so the call fails.
            if(prefix.length() < 3){
                throw new KqException(KqRespCode.BAD_REQUEST, StrUtil.format("文件名[{}]非法，长度必须长于三个字符！", prefix)).fillInStackTrace(false);
            }
            File file = FileUtils.createTempFile(prefix, "." + suffix);
            try {
                // The body is copied into the temp file, which is returned and not deleted here;
                // an IOException from the copy becomes a BAD_REQUEST carrying its message.
                FileUtils.inputstreamToFile(inputStream, file);
                return file;
            } catch (IOException e) {
                throw new KqException(KqRespCode.BAD_REQUEST, e.getMessage());
            }
        } finally {
            response.close();
        }
    }
}
