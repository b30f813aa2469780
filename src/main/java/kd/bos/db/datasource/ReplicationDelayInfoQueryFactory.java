/*
 * Returns a shared replication-delay manager for a master and slave pair, or null when the
 * pre-checks refuse or the master's database type has no manager. Managers are created at most
 * once per slave host and port and kept in a static concurrent map. Each one starts its background
 * update task when it is created.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.util.Pair;

class ReplicationDelayInfoQueryFactory {
    private static final ConcurrentHashMap<String, ReplicationDelayInfoManager> cache = new ConcurrentHashMap<>();
    @FunctionalInterface
    private interface Supplier {
        ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave);
    }
    /**
     * Only MySQL and PostgreSQL have managers; the loop takes the first entry whose type equals
     * the master's.
     */
    private static final List<Pair<DBType,Supplier>> supportedDBTypes = new ArrayList<>();

    static {
        supportedDBTypes.add(new Pair<>(DBType.MySQL, new Supplier() {
            @Override
            public ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
                return new ReplicationDelayInfoManagerMySQLImpl(master, slave);
            }
        }));

        supportedDBTypes.add(new Pair<>(DBType.PostgreSQL, new Supplier() {
            @Override
            public ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
                return new ReplicationDelayInfoManagerPGImpl(master, slave);
            }
        }));
    }

    private static String getCacheKey(DataSourceInfo dataSourceInfo) {
        DBConfig config = dataSourceInfo.getDBConfig();

        return String.format("%s:%d", config.getIp(), config.getPort());
    }

    public static ReplicationDelayInfoManager get(DataSourceInfo master, DataSourceInfo slave) {
        Objects.requireNonNull(master, "Master datasource can not be null");
        Objects.requireNonNull(slave, "Slave datasource can not be null");

        // The pre-check runs on every call, even when a manager is already cached, so a refusal
        // returns null without consulting the cache.
        ReplicationDelayPreDetector preDetector = ReplicationDelayPreDetectorFactory.get(master, slave);
        if (!preDetector.doDetect(master, slave)) {
            return null;
        }

        Supplier querySupplier = null;
        for (Pair<DBType,Supplier> item : supportedDBTypes) {
            if (item.getKey() == master.getDBConfig().getDBType()) {
                querySupplier = item.getValue();
                break;
            }
        }

        if (querySupplier == null) {
            return null;
        } else {
            final Supplier finalSupplier = querySupplier;

            // Keyed by the slave's "host:port", so the builder runs only for a new key and one
            // manager and one update task exist per slave address; a later master sharing that
            // slave receives the manager built with the first master.
            return cache.computeIfAbsent(getCacheKey(slave), k -> {
                ReplicationDelayInfoManager manager = finalSupplier.get(master, slave);

                ReplicationDelayInfoUpdateTask updateTask = new ReplicationDelayInfoUpdateTask(manager);
                updateTask.start();

                return manager;
            });
        }
    }
}
