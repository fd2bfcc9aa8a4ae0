/*
 * Paths for scale-file import and export, lookups of the registration address and gateway host, a
 * check for whether a service exists, and the server version shown in the interface.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * The paths span three prefixes ("/scaleFile", "/rest" and "/manager/services"), so they share no
 * common base.
 */
public class OtherServiceConstants {

    /**
     * 比例尺文件导入
     */
    public static final String IMPORT_SCALECONFIG = "/scaleFile/upload";

    /**
     * 比例尺文件导出
     */
    public static final String EXPORT_SCALECONFIG = "/scaleFile/export";


    /**
     * 获取上下文路径
     */
    public static final String GET_REGADDRESS = "/rest/regaddr";


    /**
     * 是否含有该服务
     */
    public static final String EXIST_SERVICE = "/rest/cluster";

    /**
     * 获取网关host地址
     */
    public static final String GET_GATEWAYHOST_INSERVER = "/rest/getGatewayHostInServer";

    /**
     * 界面展示giserver版本信息
     */
    public static final String  GET_VERSION = "/manager/services/getversion";


}
