/*
 * Paths for listing, creating and deleting folders and for setting a folder's description, all
 * directly under "/manager".
 */
package cn.com.tallera.basic.gisservice.constants;

public class FolderConstants {

    /**
     * 获取文件夹列表
     */
    public static final String GET_FOLDER = "/manager/getfolderlist";

    /**
     * 创建文件夹
     */
    public static final String CREATE_FOLDER = "/manager/createfolder";

    /**
     * 删除文件夹
     */
    public static final String DELETE_FOLDER = "/manager/deletefolder";

    /**
     * 设置文件夹描述信息
     */
    public static final String SET_FOLDER = "/manager/setfolder";

}
