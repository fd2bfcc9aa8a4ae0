/*
 * Paths for service management: listing, querying, creating, editing, starting, stopping and
 * deleting services, plus thumbnails, cache jobs and metadata lookups. Most sit under
 * "/manager/services" and a few directly under "/manager". GET_META_DATA, EXEC_GEOPROCESSING,
 * SHP_EXPORT and GEOMETRY sit under "/rest/services". Two paths are templates: GET_META_DATA needs
 * "{serviceName}", and GEOMETRY needs "{methodName}", which picks the geometry operation by name.
 * Cache work comes in start/stop groups: START_CACHE with STOP_CACHE and QUERY_CACHE_STATUS;
 * START_DISTRIBUTE_CACHE with STOP_DISTRIBUTE_CACHE and QUERY_DISTRIBUTE_CACHE_PROGRESS; and
 * START_CLEAR_CACHE with STOP_CLEAR_CACHE, which has no progress query.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * Several names are close and easy to mix up. SERVICE_INFO ("serviceinfo") changes service
 * information, QUERY_SERVICE_INFO reads it, and SET_SERVICE_INFO updates a newly created service.
 * SERVICE_EDIT is a partial edit, per its comment. CREATE_SERVICE differs from
 * DYNAMIC_CREATE_SERVICE, which is the offline publish of a dynamic service. The thumbnail paths
 * are also spelled inconsistently: "createthumb", but "thumbdelete" and "thumbedit".
 */
public class ManagerServiceConstants {

    /**
     * 获取服务列表
     */
    public static final String SERVICE_LIST = "/manager/services/list";


    /**
     * 查询服务信息
     */
    public static final String QUERY_SERVICE_INFO = "/manager/services/queryserviceinfo";

    /**
     * 修改服务信息
     */
    public static final String SERVICE_INFO = "/manager/services/serviceinfo";


    /**
     * 服务类型列表
     */
    public static final String SERVICE_TYPE_LIST = "/manager/servicetypelist";

    /**
     * 创建服务
     */
    public static final String CREATE_SERVICE = "/manager/services/createservice";

    /**
     * 动态服务离线发布-创建LocalTerra动态服务
     */
    public static final String DYNAMIC_CREATE_SERVICE = "/manager/services/dynamiccreateservice";

    /**
     * 创建可视缩略图
     */
    public static final String CREATE_THUMB = "/manager/services/createthumb";


    /**
     * 删除可视缩略图
     */
    public static final String DELETE_THUMB = "/manager/services/thumbdelete";


    /**
     * 启动改变缓存进程
     */
    public static final String START_CACHE = "/manager/services/startcacheprocess";

    /**
     * 停止改变缓存进程
     */
    public static final String STOP_CACHE = "/manager/services/stopcacheprocess";

    /**
     * 查看改变缓存进度
     */
    public static final String QUERY_CACHE_STATUS = "/manager/services/querycachestatus";

    /**
     * 服务中心入口
     */
    public static final String TASK_MANAGER = "/manager/services/taskmanager";

    /**
     * 分布式缓存切图
     */
    public static final String START_DISTRIBUTE_CACHE = "/manager/services/startdistributecache";

    /**
     * 停止分布式缓存
     */
    public static final String STOP_DISTRIBUTE_CACHE = "/manager/services/stopdistributecache";


    /**
     *查看分布式切图缓存进度
     */
    public static final String QUERY_DISTRIBUTE_CACHE_PROGRESS = "/manager/services/querydistributecacheprogress";


    /**
     * 更新新建的服务信息
     */
    public static final String SET_SERVICE_INFO = "/manager/services/setserviceinfo";

    /**
     * 编辑缩略图
     */
    public static final String EDIT_THUMB = "/manager/services/thumbedit";

    /**
     * 删除服务
     */
    public static final String DELETE_SERVICE = "/manager/services/delete";

    /**
     * 启动服务
     */
    public static final String START_SERVICE = "/manager/services/start";

    /**
     * 停止服务
     */
    public static final String STOP_SERVICE = "/manager/services/stop";


    /**
     * 获取已发布的数据服务or文件服务
     */
    public static final String GET_SERVICES_METADATA = "/manager/getservicesmetadata";


    /**
     * 测试URL是否合法
     */
    public static final String TEST_CONNECT_TILEDATASOURCE = "/manager/services/testConnectTileDatasource";

    /**
     *切图服务-选择预览数据源
     */
    public static final String GET_TILED_CATALOGNAMES = "/manager/services/getTiledCatalogNames";

    /**
     * 获取缓存层级信息
     */
    public static final String GET_CACHEINFO = "/manager/services/getcacheinfo";

    /**
     * 获取展示服务元数据
     */
    public static final String GET_META_DATA = "/rest/services/{serviceName}/map/getmetadata";


    /**
     * Geo-Processing Giserver 地理处理服务入口
     */
    public static final String EXEC_GEOPROCESSING = "/rest/services/geoprocessing/proc";

    /**
     * 导出矢量数据
     */
    public static final String SHP_EXPORT = "/rest/services/geometry/shpexport";


    /**
     * 几何服务接口，按方法名调用
     */
    public static final String GEOMETRY = "/rest/services/geometry/{methodName}";

    /**
     * 清除缓存
     */
    public static final String START_CLEAR_CACHE = "/manager/services/startClearCache";

    /**
     * 暂停清除缓存
     */
    public static final String STOP_CLEAR_CACHE = "/manager/services/stopClearCache";

    /**
     * 编辑，没有全量
     */
    public static final String SERVICE_EDIT = "/manager/services/serviceedit";
}
