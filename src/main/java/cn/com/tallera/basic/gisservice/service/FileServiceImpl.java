/*
 * Serves disk folder operations (directory listing, path check, folder creation and chunked
 * upload). Each builds a MockHttpServletRequest for a /folder/disk path and passes it, with the
 * raw method arguments, to RequestHandler. Download does not go through the handler at all and
 * only wraps the given path in a File. The bean exists only when spring.cloud.consul.enabled is
 * false.
 */
package cn.com.tallera.basic.gisservice.service;

import cn.com.tallera.basic.gisservice.IFileService;
import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;
import cn.com.tallera.basic.gisservice.handler.RequestHandler;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.apache.wicket.protocol.http.mock.MockHttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@ConditionalOnProperty(value = "spring.cloud.consul.enabled", havingValue = "false")
public class FileServiceImpl extends BaseServiceImpl implements IFileService {
    @Autowired
    RequestHandler requestHandler;

    @Override
    public NetDirectoryDTO getdirs(String filePath, String includeSuffix, Boolean filterFile, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/folder/disk/getDirectory");
        // The handler gives back a plain map, which is converted to NetDirectoryDTO by serializing
        // it to JSON text and parsing that text into the DTO.
        Map<String, Object> result = requestHandler.invoke(request, filePath, includeSuffix, filterFile);
        return JSON.parseObject(JSON.toJSONString(result), NetDirectoryDTO.class);
    }

    @Override
    public boolean exist(String filePath, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/folder/disk/checkFilePath");
        request.setParameter("filePath", filePath);
        // Boolean.TRUE.equals yields false for a null or non-Boolean result, so only an explicit
        // true counts as existing.
        return Boolean.TRUE.equals(requestHandler.invoke(request, filePath));
    }

    @Override
    public boolean mkdirs(String filePath, String folderName, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/folder/disk/mkdirs", HttpMethod.POST.name());
        // The same true-only rule as exist applies, and filePath and folderName go to invoke
        // directly instead of onto the request.
        return Boolean.TRUE.equals(requestHandler.invoke(request, filePath, folderName));
    }

    @Override
    public Map<String, Object> upload(String filePath, MultipartFile file, String origSize, String chunkSize, String name, String chunks, String chunk, URI... specialUri) {
        MockHttpServletRequest request = newRequest("/folder/disk/uploadFile", HttpMethod.POST.name());
        // The file and chunk strings go to invoke as arguments, and its map is returned unchanged.
        return requestHandler.invoke(request, filePath, file, origSize, chunkSize, name, chunks, chunk);
    }

    @Override
    public File download(String filePath, URI... specialUri) {
        // new File only builds a path object without touching the disk, so a missing file shows up
        // only when the caller opens it.
        return new File(filePath);
    }

}
