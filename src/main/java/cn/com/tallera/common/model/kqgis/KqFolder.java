/*
 * Serializable service folder: the name, alias and description, plus the service types inside it
 * when requested.
 */
package cn.com.tallera.common.model.kqgis;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 服务目录
 */
@Data
public class KqFolder implements Serializable {

    private String name;
    private String aliasname;
    private String description;
    /** 目录下的服务类型(gettypelist=true 时) */
    private List<String> typelist;
}
