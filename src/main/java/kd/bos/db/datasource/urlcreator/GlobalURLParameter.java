/*
 * Resolves a database type's extra URL parameters from a JVM system property. The isCluster flag
 * passed to getKeyValue chooses either the cluster key and its default or the plain key and its
 * default. The property value, or the default when the property is unset, is parsed from "a=1&b=2"
 * form into a sorted map. The property is looked up on every getKeyValue call, so later changes
 * take effect on the next call.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * 通过系统属性设置数据源URL的追加参数，集群配置可使用单独的属性键
 */
public final class GlobalURLParameter {
    private final String key;
    private final String defaultValueForKey;
    private final String clusterKey;
    private final String defaultValueForClusterKey;

    public static GlobalURLParameter of(String key) {
        return new GlobalURLParameter(key, null, null, null);
    }

    public static GlobalURLParameter of(String key, String defaultValueForKey) {
        return new GlobalURLParameter(key, defaultValueForKey, null, null);
    }

    public static GlobalURLParameter of(String key, String defaultValueForKey, String clusterKey, String defaultValueForClusterKey) {
        return new GlobalURLParameter(key, defaultValueForKey, clusterKey, defaultValueForClusterKey);
    }

    public GlobalURLParameter(String key, String defaultValueForKey, String clusterKey, String defaultValueForClusterKey) {
        this.key = key;
        this.defaultValueForKey = defaultValueForKey;
        this.clusterKey = clusterKey;
        this.defaultValueForClusterKey = defaultValueForClusterKey;
    }

    String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    public Map<String, String> getKeyValue(boolean isCluster) {
        // There is no fallback between keys. For a cluster config with a null clusterKey, the
        // result is empty even if the plain key is set:
        // of("db.mysql.url.append").getKeyValue(true) returns an empty map.
        String propertyKey = isCluster ? clusterKey : key;
        String defaultValue = isCluster ? defaultValueForClusterKey : defaultValueForKey;
        if (propertyKey == null) {
            return Collections.emptyMap();
        }

        String value = getSystemProperty(propertyKey);
        // The default is used only when the property is absent. A property set to "" parses to an
        // empty map, because the single empty part has no '='.
        if (value == null) {
            return toMap(defaultValue);
        }
        return toMap(value);
    }

    /**
     * Follows the same parsing rules as DataSourceURLCreatorBase.toMap, plus null handling. Null
     * gives an immutable empty map, and every other input gives a new TreeMap.
     */
    private static Map<String, String> toMap(String appendURL) {
        if (appendURL == null) {
            return Collections.emptyMap();
        }
        if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
            appendURL = appendURL.substring(1);
        }
        Map<String, String> map = new TreeMap<>();
        String[] parts = appendURL.split("&");
        for (String part : parts) {
            int equalsIndex = part.indexOf('=');
            if (equalsIndex != -1 && equalsIndex != part.length() - 1) {
                map.put(part.substring(0, equalsIndex), part.substring(equalsIndex + 1));
            }
        }
        return map;
    }

}
