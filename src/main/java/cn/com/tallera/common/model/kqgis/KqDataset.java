/*
 * Dataset description, with fastjson parse helpers for one object or for an array.
 */
package cn.com.tallera.common.model.kqgis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 数据集信息（数据目录 / 数据服务的数据集）
 */
@Data
public class KqDataset {
    private String datasetName;
    private String parentDatasetName;
    private String datasetType;
    private String geometryType;
    private Integer featureCount;
    private String metainfo;

    public static List<KqDataset> parse(JSONArray array) {
        List<KqDataset> list = new ArrayList<>();
        // A null array gives an empty list, not null; an element read as null stays a null entry,
        // since parse(JSONObject) maps null to null.
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(parse(array.getJSONObject(i)));
            }
        }
        return list;
    }

    public static KqDataset parse(JSONObject json) {
        return json == null ? null : json.toJavaObject(KqDataset.class);
    }
}
