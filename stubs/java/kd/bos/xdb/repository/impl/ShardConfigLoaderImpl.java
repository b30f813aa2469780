// Stand-in for the platform's sharding engine module (XDB): its loader of the stored sharding
// configs (loaded by name in DBShardingRuntime). The stand-in shards nothing and has no config
// store, so every account loads no configs and no entity has a sharded main table.
package kd.bos.xdb.repository.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigLoaderImpl implements ShardConfigLoader {

    @Override
    public Set<ShardingConfig> loadAll() {
        return new HashSet<>();
    }

    @Override
    public Set<ShardingConfig> load(String entityName) {
        return new HashSet<>();
    }

    @Override
    public String getEntityMainTable(String entityName) {
        return null;
    }

    /**
     * Runs the task in the given request context, past any table read / write limit.
     */
    @Override
    public void runWithDBAccessible(Runnable task, RequestContextInfo rci) {
        try (RequestContextInfo ignored = rci.setupThreadRequestContext(); DBAnyRWContext ignored2 = DBAnyRWContext.create()) {
            task.run();
        }
    }
}
