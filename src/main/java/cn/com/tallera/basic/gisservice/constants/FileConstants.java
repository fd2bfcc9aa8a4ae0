/*
 * Paths for the disk-folder endpoints that list directories, check whether a file or folder path
 * exists, create folders, and upload or download files.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * All five share the "/folder/disk" prefix.
 */
public class FileConstants {

    /**
     * 获取文件目录列表
     */
    public static final String GET_DIRECTORY = "/folder/disk/getDirectory";

    /**
     * 判断文件(文件夹)是否存在
     */
    public static final String CHECK_FILE_PATH = "/folder/disk/checkFilePath";

    /**
     * 创建文件夹
     */
    public static final String MKDIRS = "/folder/disk/mkdirs";
    /**
     * 上传文件
     */
    public static final String UPLOAD_FILE = "/folder/disk/uploadFile";

    /**
     * 下载文件
     */
    public static final String DOWNLOAD_FILE = "/folder/disk/downloadFile";

}
