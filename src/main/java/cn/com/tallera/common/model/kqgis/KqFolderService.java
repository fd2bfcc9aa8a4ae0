/*
 * Folder entry in a service listing; isfolder starts true, so every new instance marks itself as a
 * folder.
 */
package cn.com.tallera.common.model.kqgis;

import lombok.Data;

/**
 * 服务列表中的文件夹项("isfolder": true)
 */
@Data
public class KqFolderService implements KqBaseService {

    private String name;
    private String aliasname;
    private String description;
    private boolean isfolder = true;
}
