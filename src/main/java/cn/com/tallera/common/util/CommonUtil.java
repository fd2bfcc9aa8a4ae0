/*
 * Converts between object shapes with a fastjson round trip: it writes the value as a JSON string,
 * then parses that string into the target type.
 */
package cn.com.tallera.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 通用转换工具
 */
public class CommonUtil {

    /**
     * JSON 数组（或集合）转为指定类型列表
     */
    public static <T> List<T> toList(Object array, Class<T> clazz) {
        if (array == null) {
            return null;
        }
        // Only the fields the serializer writes survive the round trip; null input returns null,
        // not an empty list.
        return JSON.parseArray(JSON.toJSONString(array), clazz);
    }

    /**
     * JSON 对象（或 Map、Bean）转为指定类型
     */
    public static <T> T toObject(Object obj, Class<T> clazz) {
        if (obj == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(obj), clazz);
    }

    /**
     * Bean 转为 Map（属性名 -> 值）
     */
    public static Map<String, Object> toMap(Object bean) {
        // The cast holds for beans and maps, which toJSON turns into a JSONObject, and a
        // JSONObject is a Map.
        return (JSONObject) JSON.toJSON(bean);
    }
}
