/*
 * Path templates for the aggregation-service manager endpoints. They are relative to the context
 * path that AggrServiceFeign puts in front of them, which is "${KQGIS_CTX_PATH:/kqgis}" and so
 * "/kqgis" by default. The "{servicegroup}" segment in six of the paths is filled from the
 * @PathVariable("servicegroup") argument of the matching Feign method.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * The values are used in mapping annotations, so each one must stay a compile-time constant
 * String.
 */
public class AggrServiceConstants {
    /**
     * 新增聚合服务
     */
    public static final String ADD = "/aggregation/manager/addservicegroup";

    /**
     * 删除聚合服务
     */
    public static final String DELETE = "/aggregation/manager/deleteservicegroup";

    /**
     * 获取聚合服务列表
     */
    public static final String GET = "/aggregation/manager/getservicegrouplist";

    /**
     * 获取单个聚合服务
     */
    public static final String GET_BYNAME = "/aggregation/manager/{servicegroup}/getinfo";

    /**
     * 暂停子服务
     */
    public static final String STOP_SUBSERVICE  = "/aggregation/manager/{servicegroup}/pauseservice";

    /**
     * 恢复子服务
     */
    public static final String START_SUBSERVICE = "/aggregation/manager/{servicegroup}/resumeservice";

    /**
     * 聚合服务-添加单个服务
     */
    public static final String ADD_SUBSERVICE = "/aggregation/manager/{servicegroup}/addservice";

    /**
     * 聚合服务-删除单个服务
     */
    public static final String DELETE_SUBSERVICE = "/aggregation/manager/{servicegroup}/deleteservice";


}
