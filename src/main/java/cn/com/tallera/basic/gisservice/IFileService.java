package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IFileService {

    NetDirectoryDTO getdirs(String workspace, String path, Boolean recursive, URI... uris);

    boolean exist(String serverDirectory, URI... uris);

    boolean mkdirs(String workspace, String serverDirectory, URI... uris);

    Map<String, Object> upload(String workspace, MultipartFile file, String workdir, String serverDirectory,
                               String serverFileName, String md5, String chunkNum, URI... uris);

    File download(String uuid, URI... uris);
}
