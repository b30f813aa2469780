/*
 * Wraps a map for filtering by keys and merging with another map. filter and merge return new
 * operators and leave the wrapped map unchanged.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * map的数据操作类
 * @param <K> key
 * @param <V> value
 * */
public final class MapOperator<K, V> {
    private final Map<K, V> map;

    public static <K, V> MapOperator<K, V> of(Map<K, V> map) {
        return new MapOperator<>(map);
    }

    private MapOperator(Map<K, V> map) {
        this.map = map;
    }

    /**
     * Keeps only keys listed in filter, e.g. {a=1, b=2, c=3} with [a, c, z] gives {a=1, c=3}. A
     * null or empty filter gives an empty map, while a null wrapped map returns this operator
     * unchanged.
     */
    public MapOperator<K, V> filter(Collection<K> filter) {
        if (map == null) {
            return this;
        }
        if (filter == null || filter.isEmpty()) {
            return new MapOperator<>(new HashMap<>(0));
        }
        Set<K> allowedKeys = new HashSet<>(filter);
        Map<K, V> newMap = map.entrySet().stream()
                .filter(entry -> allowedKeys.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new MapOperator<>(newMap);
    }

    /**
     * Entries of mergeMap win on shared keys: {a=1, b=2} merged with {b=9} gives {a=1, b=9}.
     */
    public MapOperator<K, V> merge(Map<K, V> mergeMap) {
        Map<K, V> newMap = map == null ? new HashMap<>(0) : new HashMap<>(map);
        if (mergeMap != null) {
            newMap.putAll(mergeMap);
        }
        return new MapOperator<>(newMap);
    }

    /**
     * Returns the wrapped map itself, not a copy, or a new empty map when it is null.
     */
    public Map<K, V> getMap() {
        return map == null ? new HashMap<>(0) : map;
    }
}
