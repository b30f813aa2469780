/*
 * Supplies the sharding configs and entity main tables of the current tenant and account. It also
 * runs work with DB access allowed in a given request context.
 */
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Loads the sharding configs of the current tenant/account from where the sharding module stores
 * them. The implementation is loaded by name in DBShardingRuntime.
 */
public interface ShardConfigLoader {

    Set<ShardingConfig> loadAll();

    Set<ShardingConfig> load(String entityName);

    String getEntityMainTable(String entityName);

    /**
     * Runs the task in the given request context with DB access allowed.
     */
    void runWithDBAccessible(Runnable task, RequestContextInfo rci);
}
