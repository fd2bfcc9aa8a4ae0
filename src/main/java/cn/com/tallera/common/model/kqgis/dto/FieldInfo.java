/*
 * Describes one dataset field, with a helper that converts a fastjson array into a list.
 */
package cn.com.tallera.common.model.kqgis.dto;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 数据集字段信息
 */
@Data
public class FieldInfo {
    private String name;
    private String alias;
    private String type;
    private Integer length;

    public static List<FieldInfo> parse(JSONArray array) {
        // A null array gives an empty list; otherwise fastjson converts each element to a
        // FieldInfo.
        return array == null ? new ArrayList<>() : array.toJavaList(FieldInfo.class);
    }
}
