/*
 * Jackson wrappers sharing one default ObjectMapper that turn objects into JSON and JSON into maps
 * or typed lists, rethrowing IO failures as unchecked IllegalArgumentException.
 */
package cn.jaldero.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonUtils {
    /**
     * One mapper is reused across threads; ObjectMapper is thread-safe once configured, and it is
     * never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String writeObjectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Map readJsonToMap(String json) {
        try {
            return MAPPER.readValue(json, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> readJsonToObjectList(Class<T> clazz, String json) {
        try {
            // A constructed collection type makes the elements real instances of clazz rather than
            // maps.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
