/*
 * Keeps one sharding config provider for each tenant account key and forwards each
 * ShardingConfigProvider call to the provider of the current key. That is how one shared instance
 * can serve several tenants while their configs stay apart. A provider is created the first time a
 * key is used. It logs additions and removals and has the key as its context key.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * 适用多租户
 */
public class TentantAccountShardingConfigProvider implements TentantAccountAble, ShardingConfigProvider {

    private static final Log log = LogFactory.getLog(TentantAccountShardingConfigProvider.class.getSimpleName());

    /**
     * Keys come from getTentantAccountKey(), so the provider a call reaches depends on the tenant
     * context of the calling thread.
     */
    private Map<String, ShardingConfigProvider> thMap = new ConcurrentHashMap<>();


    /**
     * A plain get serves keys already present. computeIfAbsent then makes sure that threads racing
     * on a new key end up sharing one provider.
     */
    private ShardingConfigProvider get() {
        ShardingConfigProvider ret = thMap.get(getTentantAccountKey());
        if (ret != null)
            return ret;
        else {
            return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
                DefaultShardingConfigProvider scp = new DefaultShardingConfigProvider();
                // Every per-key provider shares this one logging listener; it is assigned during
                // construction, before any get call can run.
                scp.addShardingConfigListener(configInnerLogListener);
                scp.setContextKey(getTentantAccountKey());
                return scp;
            });
        }
    }

    @Override
    public Set<ShardingConfig> getConfigs() {
        return get().getConfigs();
    }

    @Override
    public ShardingConfig getConfig(String table) {
        return get().getConfig(table);
    }

    @Override
    public MainTableConfig getMainConfig(String table) {
        return get().getMainConfig(table);
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        return get().getConfigs(tableName);
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        get().addConfig(sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        get().addConfigs(scs);
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        return get().removeConfig(tableName);
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        return get().removeConfigs(tableName);
    }


    @Override
    public void clearConfig() {
        get().clearConfig();
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener scl) {
        get().addShardingConfigListener(scl);
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener scl) {
        get().removeShardingConfigListener(scl);
    }

    /**
     * Changes the context key of the current key's provider only; the map key stays the same.
     */
    @Override
    public void setContextKey(String contextKey) {
        get().setContextKey(contextKey);
    }

    @Override
    public String getContextKey() {
        return get().getContextKey();
    }

    @Override
    public boolean hasEnabledShardingConfig() {
        return get().hasEnabledShardingConfig();
    }

    @Override
    public void replaceConfigs(String tableName, ShardingConfig... scs) {
        get().replaceConfigs(tableName, scs);
    }

    @Override
    public MainTableConfig getConfigByEntity(String entitynmber) {
        return get().getConfigByEntity(entitynmber);
    }

    /**
     * Writes the count and contents of each batch of configs added or removed to the log.
     */
    private ShardingConfigListener configInnerLogListener = new ShardingConfigListener() {
        @Override
        public void onAdded(ShardingConfig... scs) {
            log.info("Sharding config added(" + scs.length + "): " + Arrays.toString(scs));
        }

        @Override
        public void onRemoved(ShardingConfig... scs) {
            log.info("Sharding config removed(" + scs.length + "): " + Arrays.toString(scs));
        }
    };

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Unlike get(), this does not create a provider, so a key with no provider yet prints as
        // just the key and a colon.
        stringBuilder.append(getTentantAccountKey()).append(":");
        synchronized (thMap) {
            if (!thMap.isEmpty()) {
                ShardingConfigProvider ret = thMap.get(getTentantAccountKey());
                if (ret != null) {
                    stringBuilder.append(ret.toString());
                }
            }
        }
        return stringBuilder.toString();
    }
}
