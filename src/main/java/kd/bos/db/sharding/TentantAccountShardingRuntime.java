/*
 * Keeps one DefaultShardingRuntime for each tenant account key and forwards every table read/write
 * check and setting to the runtime of the current key. A tenant's read/write limits therefore
 * never affect another tenant's tables.
 */
package kd.bos.db.sharding;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.tablerw.DefaultShardingRuntime;
import kd.bos.xdb.sharding.tablerw.ShardingRuntime;

public class TentantAccountShardingRuntime implements ShardingRuntime, TentantAccountAble {

    /**
     * Runtimes are created on first use of a key and are never removed by this class.
     */
    private Map<String, ShardingRuntime> thMap = new ConcurrentHashMap<>();

    /**
     * Same lookup as the config provider: a fast get first, then computeIfAbsent so that one
     * runtime is created per key.
     */
    private ShardingRuntime get() {
        ShardingRuntime ret = thMap.get(getTentantAccountKey());
        if (ret != null)
            return ret;
        else {
            return thMap.computeIfAbsent(getTentantAccountKey(), key -> new DefaultShardingRuntime());
        }
    }

    @Override
    public void waitForReadable(String... tableNames) {
        get().waitForReadable(tableNames);
    }

    @Override
    public void waitForWriteable(String... tableNames) {
        get().waitForWriteable(tableNames);
    }

    @Override
    public boolean canReadTable(String... tableNames) {
        return get().canReadTable(tableNames);
    }

    @Override
    public boolean canWriteTable(String... tableNames) {
        return get().canWriteTable(tableNames);
    }

    /**
     * The read and write flags apply to the given table on this node only, and only within the
     * current tenant's runtime.
     */
    @Override
    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName, List<Long> archiIndexList) {
        get().setTableRWAtCurrentNode(r, w, tableName, archiIndexList);
    }

    @Override
    public void removeTableRWAtCurrentNode(String tableName, List<Long> archiIndexList) {
        get().removeTableRWAtCurrentNode(tableName, archiIndexList);
    }
}
