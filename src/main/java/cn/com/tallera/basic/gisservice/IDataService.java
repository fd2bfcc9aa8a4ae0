/*
 * Declares operations on the data sources and datasets of a named data service, and serviceName is
 * the first parameter of every method. All methods except the two-argument getDatasource accept
 * URI varargs.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.kqgis.KqDataset;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSetVO;
import cn.com.tallera.common.model.vo.KqDataServiceDelDataSourceVO;
import cn.com.tallera.common.model.vo.KqDataServiceModifyDataSourceVO;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.List;

public interface IDataService {

    JSONArray getDatasource(String serviceName, URI... specialUri);

    /**
     * Returns a JSONObject for one named source, whereas the overload above returns a JSONArray.
     */
    JSONObject getDatasource(String serviceName, String datasourceName);

    boolean addDatasource(String serviceName, String datasource, URI... specialUri);

    /**
     * Changes and deletions are described by VO objects rather than by plain strings.
     */
    boolean updateDatasource(String serviceName, KqDataServiceModifyDataSourceVO metainfo, URI... specialUri);

    boolean deleteDatasource(String serviceName, KqDataServiceDelDataSourceVO datasource, URI... specialUri);

    List<KqDataset> getDataset(String serviceName, String datasourceName, String parentDatasetName, Boolean onlyPublish, URI... specialUri);

    boolean deleteDataset(String serviceName, KqDataServiceDelDataSetVO dataset, URI... specialUri);
}
