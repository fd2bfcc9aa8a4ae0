/*
 * Lombok data holder for one file or folder entry in a directory listing.
 */
package cn.com.tallera.common.dto;

import lombok.Data;

/**
 * 目录列表中的一项（文件或文件夹）
 */
@Data
public class DirectoryDto {
    private String name;
    private String path;
    private Boolean directory;
    private Long size;
    private Long lastModified;
}
