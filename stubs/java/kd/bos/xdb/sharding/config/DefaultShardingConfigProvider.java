// Stand-in for the platform's sharding engine module (XDB): the in-memory config provider. Table
// names are matched without regard to case.
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultShardingConfigProvider implements ShardingConfigProvider {
    private final Map<String, ShardingConfig> configs = new ConcurrentHashMap<>();
    private final List<ShardingConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String contextKey;

    private static String key(String table) {
        return table.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Set<ShardingConfig> getConfigs() {
        return new HashSet<>(configs.values());
    }

    @Override
    public ShardingConfig getConfig(String table) {
        return table == null ? null : configs.get(key(table));
    }

    @Override
    public MainTableConfig getMainConfig(String table) {
        ShardingConfig sc = getConfig(table);
        ShardingConfig main = sc == null ? null : getConfig(sc.getMainTable());
        return main instanceof MainTableConfig ? (MainTableConfig) main : null;
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        ShardingConfig sc = getConfig(tableName);
        List<ShardingConfig> ret = new ArrayList<>();
        if (sc != null) {
            for (ShardingConfig c : configs.values()) {
                if (c.getMainTable().equalsIgnoreCase(sc.getMainTable())) {
                    ret.add(c);
                }
            }
        }
        return ret;
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        configs.put(key(sc.getTable()), sc);
        for (ShardingConfigListener l : listeners) {
            l.onAdded(sc);
        }
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        for (ShardingConfig sc : scs) {
            addConfig(sc);
        }
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        ShardingConfig sc = configs.remove(key(tableName));
        if (sc != null) {
            for (ShardingConfigListener l : listeners) {
                l.onRemoved(sc);
            }
        }
        return sc;
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        List<ShardingConfig> ret = new ArrayList<>();
        if (tableName != null) {
            for (ShardingConfig c : configs.values()) {
                if (c.getMainTable().equalsIgnoreCase(tableName)) {
                    ret.add(removeConfig(c.getTable()));
                }
            }
        }
        return ret;
    }

    @Override
    public void clearConfig() {
        for (ShardingConfig c : configs.values()) {
            removeConfig(c.getTable());
        }
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener scl) {
        listeners.add(scl);
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener scl) {
        listeners.remove(scl);
    }

    @Override
    public void setContextKey(String contextKey) {
        this.contextKey = contextKey;
    }

    @Override
    public String getContextKey() {
        return contextKey;
    }

    @Override
    public boolean hasEnabledShardingConfig() {
        for (ShardingConfig c : configs.values()) {
            if (c.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void replaceConfigs(String tableName, ShardingConfig... scs) {
        removeConfigs(tableName);
        addConfigs(scs);
    }

    @Override
    public MainTableConfig getConfigByEntity(String entitynmber) {
        for (ShardingConfig c : configs.values()) {
            if (c instanceof MainTableConfig && entitynmber != null && entitynmber.equalsIgnoreCase(((MainTableConfig) c).getEntity())) {
                return (MainTableConfig) c;
            }
        }
        return null;
    }
}
