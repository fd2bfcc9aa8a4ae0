/*
 * Response holder for a directory listing: the entries and the path they were listed from, with
 * chainable setters that return this.
 */
package cn.com.tallera.basic.gisservice.dto;

import cn.com.tallera.common.dto.DirectoryDto;

import com.alibaba.fastjson2.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 目录列表返回
 */
public class NetDirectoryDTO implements Serializable {

    /**
     * Both fastjson2 and Jackson read and write this field as "fileList", not "directorys".
     */
    @JSONField(name = "fileList")
    @JsonProperty("fileList")
    private List<DirectoryDto> directorys;

    /**
     * This field is likewise serialized as "filePath", so clients see that key rather than
     * "basePath".
     */
    @JSONField(name = "filePath")
    @JsonProperty("filePath")
    private String basePath;

    public NetDirectoryDTO setDirectorys(final List<DirectoryDto> directorys) {
        this.directorys = directorys;
        return this;
    }

    public NetDirectoryDTO setBasePath(final String basePath) {
        this.basePath = basePath;
        return this;
    }

    public List<DirectoryDto> getDirectorys() {
        return directorys;
    }

    public String getBasePath() {
        return basePath;
    }
}
