/*
 * Fixed endpoint paths under "/rest/services" for data store connection tests, workspace checks
 * and creation, file upload and import tasks, and dataset, feature, field and index access. None
 * of them has a "{...}" placeholder.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * UPLOAD_FILE here is "/rest/services/file/fileUpload", while FileConstants.UPLOAD_FILE has the
 * same name but is "/folder/disk/uploadFile". A static import of both would clash, so refer to
 * each through its class. DATASET, FEATURE_OPERATE and INDEX each give one path for a whole group
 * of operations, as their own comments say.
 */
public class DataCatalogConstants {


    /**
     * 链接测试
     */
    public static final String TEST_CONNECT = "/rest/services/datastore/testConnect";

    /**
     * 校验工作空间是否可用
     */
    public static final String EXIST_WORKSPACE = "/rest/services/datastore/existWorkspace";

    /**
     * 创建工作空间
     */
    public static final String CREATE_WORKSPACE = "/rest/services/datastore/createWorkspace";

    /**
     * 上传文件
     */
    public static final String UPLOAD_FILE = "/rest/services/file/fileUpload";

    /**
     * 开始导入
     */
    public static final String START_IMPORT = "/rest/services/datastore/startimport";

    /**
     * 获取导入任务结果
     */
    public static final String GET_STATUS = "/rest/services/datastore/getStatus";

    /**
     * 查询数据集列表
     */
    public static final String DATASET_LIST = "/rest/services/commondata/datasetList";

    /**
     * 查询数据集信息
     */
    public static final String DATASET_INFO = "/rest/services/commondata/datasetInfo";

    /**
     * 数据集操作
     */
    public static final String DATASET = "/rest/services/commondata/dataset";

    /**
     * 查询要素
     */
    public static final String FEATURE_QUERY = "/rest/services/commondata/featureQuery";


    /**
     * 要素操作
     */
    public static final String FEATURE_OPERATE = "/rest/services/commondata/featureoperate";


    /**
     * 查询字段信息
     */
    public static final String FIELD_INFO= "/rest/services/commondata/fieldinfo";

    /**
     * 查询索引信息
     */
    public static final String INDEX_INFO= "/rest/services/commondata/indexInfo";



    /**
     * 索引操作
     */
    public static final String INDEX = "/rest/services/commondata/index";



}
