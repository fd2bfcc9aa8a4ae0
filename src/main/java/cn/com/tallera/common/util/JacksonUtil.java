/*
 * Serializes objects to JSON with a single shared ObjectMapper in its default configuration.
 */
package cn.com.tallera.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 序列化工具
 */
public class JacksonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // The checked JsonProcessingException is rethrown as IllegalArgumentException with the
            // cause kept, so callers need no throws clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
