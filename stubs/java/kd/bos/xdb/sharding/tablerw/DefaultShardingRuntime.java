// Stand-in for the platform's sharding engine module (XDB): table read / write limits kept in
// memory. A shard <table>$<index> is limited by its own entry and by the entry of <table>.
package kd.bos.xdb.sharding.tablerw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDBConfig;

public class DefaultShardingRuntime implements ShardingRuntime {
    private final Map<String, RW> rwMap = new ConcurrentHashMap<>();

    private static List<String> keys(String tableName, List<Long> indexList) {
        String table = tableName.toLowerCase(Locale.ENGLISH);
        List<String> keys = new ArrayList<>();
        if (indexList == null || indexList.isEmpty()) {
            keys.add(table);
        } else {
            for (Long i : indexList) {
                keys.add(table + '$' + i);
            }
        }
        return keys;
    }

    private boolean can(boolean read, String... tableNames) {
        for (String name : tableNames) {
            String table = name.toLowerCase(Locale.ENGLISH);
            int p = table.lastIndexOf('$');
            for (String key : p == -1 ? new String[]{table} : new String[]{table, table.substring(0, p)}) {
                RW rw = rwMap.get(key);
                if (rw != null && !(read ? rw.canRead() : rw.canWrite())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Polls once a second until the tables pass, for at most XDBConfig's wait seconds.
     */
    private void waitFor(boolean read, String... tableNames) {
        long deadline = System.currentTimeMillis() + 1000L * XDBConfig.get().getWaitRWseconds();
        while (!can(read, tableNames)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Timed out waiting for tables to be " + (read ? "readable: " : "writable: ")
                        + Arrays.toString(tableNames));
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void waitForReadable(String... tableNames) {
        waitFor(true, tableNames);
    }

    @Override
    public void waitForWriteable(String... tableNames) {
        waitFor(false, tableNames);
    }

    @Override
    public boolean canReadTable(String... tableNames) {
        return can(true, tableNames);
    }

    @Override
    public boolean canWriteTable(String... tableNames) {
        return can(false, tableNames);
    }

    @Override
    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName, List<Long> archiIndexList) {
        for (String key : keys(tableName, archiIndexList)) {
            rwMap.put(key, RW.of(r, w));
        }
    }

    @Override
    public void removeTableRWAtCurrentNode(String tableName, List<Long> archiIndexList) {
        for (String key : keys(tableName, archiIndexList)) {
            rwMap.remove(key);
        }
    }
}
