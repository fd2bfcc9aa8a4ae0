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

    JSONArray getDatasource(String name, URI... URIs);

    JSONObject getDatasource(String name, String datasourceName);

    boolean addDatasource(String name, String body, URI... URIs);

    boolean updateDatasource(String name, KqDataServiceModifyDataSourceVO DataServiceModifyDataSourceVO, URI... URIs);

    boolean deleteDatasource(String name, KqDataServiceDelDataSourceVO DataServiceDelDataSourceVO, URI... URIs);

    List<KqDataset> getDataset(String name, String datasourceName, String datasetName, Boolean showHidden, URI... URIs);

    boolean deleteDataset(String name, KqDataServiceDelDataSetVO DataServiceDelDataSetVO, URI... URIs);
}
