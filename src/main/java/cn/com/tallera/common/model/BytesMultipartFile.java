/*
 * Copies an uploaded MultipartFile into a byte array in the constructor. It also writes those
 * bytes to a file inside a fresh UUID-named folder under the temp directory, and reports that
 * file's absolute path as the original filename. Every accessor reads the held array, so the copy
 * stays usable after the upload is gone. A null source gives an empty file with a null name,
 * filename and type.
 */
package cn.com.tallera.common.model;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件的内存副本，可在请求结束后继续使用。
 * 内容同时落到临时目录下的同名文件，{@link #getOriginalFilename()} 返回该文件的路径，供模拟请求按路径附加文件。
 */
public class BytesMultipartFile implements MultipartFile {

    private final String name;
    private final String originalFilename;
    private final String contentType;
    private final byte[] bytes;

    public BytesMultipartFile(MultipartFile file) {
        // A null source writes no temp file and leaves the array empty, so isEmpty is true and
        // getSize is 0.
        if (file == null) {
            this.name = null;
            this.originalFilename = null;
            this.contentType = null;
            this.bytes = new byte[0];
            return;
        }
        try {
            // A read failure is thrown as UncheckedIOException, so construction either holds all
            // the bytes or fails.
            this.bytes = file.getBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.name = file.getName();
        this.contentType = file.getContentType();
        // The UUID folder keeps uploads with the same name apart; FileUtil.getName strips any
        // directory part, so "dir/a.png" becomes <tmp>/<uuid>/a.png.
        File copy = FileUtil.file(FileUtil.getTmpDir(), IdUtil.fastSimpleUUID(), FileUtil.getName(file.getOriginalFilename()));
        // Stores the path of the written copy, not the name the client sent.
        this.originalFilename = FileUtil.writeBytes(bytes, copy).getAbsolutePath();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginalFilename() {
        return originalFilename;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public boolean isEmpty() {
        return bytes.length == 0;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public byte[] getBytes() {
        // Returns the held array itself, so a caller that changes it also changes this file's
        // content.
        return bytes;
    }

    @Override
    public InputStream getInputStream() {
        // Each call gives a new stream that starts at the first byte.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void transferTo(File dest) {
        // Writes from memory, so it can be called more than once.
        FileUtil.writeBytes(bytes, dest);
    }
}
