// Stand-in for the platform's sharding engine module (XDB): the sharding config of one table. A
// child table names the main table of its group; a main table names itself.
package kd.bos.xdb.sharding.config;

public class ShardingConfig {
    private final String table;
    private final String mainTable;
    private final boolean enabled;

    public ShardingConfig(String table, String mainTable, boolean enabled) {
        this.table = table;
        this.mainTable = mainTable;
        this.enabled = enabled;
    }

    public String getTable() {
        return table;
    }

    public String getMainTable() {
        return mainTable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[table=" + table + ", mainTable=" + mainTable + ", enabled=" + enabled + "]";
    }
}
