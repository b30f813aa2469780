// Stand-in for the platform's JSON helpers: parses and writes with druid's JSON utilities and
// checks the parsed value against the types the caller names.
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class JSONUtils {

    /**
     * The flag of the platform's signature changes nothing here.
     */
    public static <T> T cast(String json, Class<T> type, boolean flag) throws IOException {
        return check(parse(json), type);
    }

    public static <T> T cast(String json, Class<T> collectionType, Class<?> elementType) throws IOException {
        T value = check(parse(json), collectionType);
        for (Object e : (Collection<?>) value) {
            check(e, elementType);
        }
        return value;
    }

    public static <T> T cast(String json, Class<T> mapType, Class<?> keyType, Class<?> valueType) throws IOException {
        T value = check(parse(json), mapType);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            check(e.getKey(), keyType);
            check(e.getValue(), valueType);
        }
        return value;
    }

    public static String toString(Object value) {
        return com.alibaba.druid.support.json.JSONUtils.toJSONString(value);
    }

    private static Object parse(String json) throws IOException {
        try {
            return com.alibaba.druid.support.json.JSONUtils.parse(json);
        } catch (RuntimeException e) {
            throw new IOException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    private static <T> T check(Object value, Class<T> type) throws IOException {
        if (value != null && !type.isInstance(value)) {
            throw new IOException("JSON value " + value + " is not a " + type.getName());
        }
        return type.cast(value);
    }
}
