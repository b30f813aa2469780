/*
 * Gives every tenant/account key its own sharded SQL cache. A cache is created the first time its
 * key is seen and kept in the map after that.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.sql.cache.ShardingSQLCache;
import kd.bos.xdb.sharding.sql.cache.ShardingSQLCacheFactory;

/**
 * One sharded SQL cache per tenant/account key, so clearing one tenant's cache leaves the others.
 */
public class TentantAccountShardingSQLCacheFactory implements ShardingSQLCacheFactory, TentantAccountAble {

    private final Map<String, ShardingSQLCache> thMap = new ConcurrentHashMap<>();

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        // computeIfAbsent creates at most one cache per key, even under concurrent calls. clear
        // empties only that key's map.
        return thMap.computeIfAbsent(getTentantAccountKey(), key -> new ShardingSQLCache() {
            private final Map<String, Object> cache = new ConcurrentHashMap<>();

            @Override
            public void clear() {
                cache.clear();
            }
        });
    }
}
