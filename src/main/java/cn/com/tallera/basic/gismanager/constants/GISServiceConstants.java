/*
 * Holds the gis-manager request paths that both the Feign mappings and the in-process mock
 * requests use, so both routes reach the same handlers.
 */
package cn.com.tallera.basic.gismanager.constants;

/**
 * 对 GIS Service 的 API 进行封装
 *
 */
public class GISServiceConstants {

    //服务管理
    public static final String SERVICE_SAVE = "/v2/cluster/services";
    public static final String SERVICE_UPDATE_PROPS = "/v2/cluster/services/props";
    /**
     * This is the same path as SERVICE_SAVE, so only the HTTP method tells save and removal apart.
     */
    public static final String SERVICE_REMOVE = "/v2/cluster/services";

    //服务目录管理
    public static final String Folder_ADD = "/v2/cluster/folders";
    public static final String FOLDER_UPDATE = "/v2/cluster/folders";
    public static final String FOLDER_REMOVE = "/v2/cluster/folders";

    //服务权限
    public static final String SERVICE_PERMISSION_SAVE = "/permission/user-resource-permission/loginName";
}
