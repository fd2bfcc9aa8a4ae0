/*
 * Endpoint paths for the data sources and datasets of one named service. Every path holds a
 * "{serviceName}" placeholder that the caller must fill.
 */
package cn.com.tallera.basic.gisservice.constants;

/**
 * Letter case is not uniform: "datasourceList", "modifyDatasourceInfo" and "datasetList" are camel
 * case, while "datasourceinfo" and "deletedatasource" are lower case. Copy the values exactly
 * rather than retyping them.
 */
public class DataConstants {
    /**
     * 查询数据源列表
     */
    public static final String GET_DATA_SOURCE_LIST = "/rest/services/{serviceName}/data/datasourceList";
    /**
     * 查询数据源信息
     */
    public static final String GET_DATA_SOURCE_INFO = "/rest/services/{serviceName}/data/datasourceinfo";
    /**
     * 添加数据源
     */
    public static final String ADD_DATA_SOURCE = "/rest/services/{serviceName}/data/adddatasource";


    /**
     * 修改数据源
     */
    public static final String UPDATE_DATA_SOURCE = "/rest/services/{serviceName}/data/modifyDatasourceInfo";


    /**
     * 删除数据源
     */
    public static final String DELETE_DATA_SOURCE = "/rest/services/{serviceName}/data/deletedatasource";



    /**
     * 查询数据集列表
     */
    public static final String GET_DATA_SET = "/rest/services/{serviceName}/data/datasetList";

    /**
     * 删除数据集
     */
    public static final String DELETE_DATA_SET= "/rest/services/{serviceName}/data/dataset";
}
