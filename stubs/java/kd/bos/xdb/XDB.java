// Stand-in for the platform's sharding engine module (XDB): its entry point.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfig;

public final class XDB {
    private static final XDB instance = new XDB();

    private XDB() {
    }

    public static XDB get() {
        return instance;
    }

    /**
     * True when XDB is on and the table has an enabled sharding config.
     */
    public boolean isSharding(String tableName) {
        if (!XDBConfig.isXDBEnabled() || XDBConfig.getShardingConfigProvider() == null) {
            return false;
        }
        ShardingConfig sc = XDBConfig.getShardingConfigProvider().getConfig(tableName);
        return sc != null && sc.isEnabled();
    }
}
