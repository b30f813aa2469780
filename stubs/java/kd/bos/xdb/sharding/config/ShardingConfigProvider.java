// Stand-in for the platform's sharding engine module (XDB): where the sharding configs are kept.
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

public interface ShardingConfigProvider {

    Set<ShardingConfig> getConfigs();

    ShardingConfig getConfig(String table);

    /**
     * The config of the main table of the table's group.
     */
    MainTableConfig getMainConfig(String table);

    /**
     * The configs of the table's group.
     */
    List<ShardingConfig> getConfigs(String tableName);

    void addConfig(ShardingConfig sc);

    void addConfigs(ShardingConfig... scs);

    ShardingConfig removeConfig(String tableName);

    /**
     * Removes the configs of the group whose main table is given.
     */
    List<ShardingConfig> removeConfigs(String tableName);

    void clearConfig();

    void addShardingConfigListener(ShardingConfigListener scl);

    void removeShardingConfigListener(ShardingConfigListener scl);

    void setContextKey(String contextKey);

    String getContextKey();

    boolean hasEnabledShardingConfig();

    /**
     * Replaces the group of the given main table (none when null) by the configs given.
     */
    void replaceConfigs(String tableName, ShardingConfig... scs);

    MainTableConfig getConfigByEntity(String entitynmber);
}
