/*
 * Gives every tenant/account key its own table manager. Each manager remembers table names in a
 * concurrent set and is created on the key's first request.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

/**
 * One table manager per tenant/account key, so the table caches of different tenants never mix.
 */
public class TentantAccountTableManagerFactory implements TableManagerFactory, TentantAccountAble {

    private final Map<String, TableManager> thMap = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        // One manager per key, created on first request and never removed in the code shown.
        return thMap.computeIfAbsent(getTentantAccountKey(), key -> new TableManager() {
            private final Set<String> tables = ConcurrentHashMap.newKeySet();

            @Override
            public void add2Cahce(String tableName) {
                // Names are stored in lower case, so TABLE_A and table_a count as one table.
                tables.add(tableName.toLowerCase());
            }
        });
    }
}
