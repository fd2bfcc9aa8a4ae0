/*
 * Declares file operations addressed by path: listing directories with a suffix filter, checking
 * existence, creating folders, uploading by chunk and downloading, each with trailing URI varargs.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.basic.gisservice.dto.NetDirectoryDTO;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IFileService {

    NetDirectoryDTO getdirs(String filePath, String includeSuffix, Boolean filterFile, URI... specialUri);

    boolean exist(String filePath, URI... specialUri);

    boolean mkdirs(String filePath, String folderName, URI... specialUri);

    Map<String, Object> upload(String filePath, MultipartFile file, String origSize, String chunkSize,
                               String name, String chunks, String chunk, URI... specialUri);

    /**
     * The result is a java.io.File, not a stream.
     */
    File download(String filePath, URI... specialUri);
}
