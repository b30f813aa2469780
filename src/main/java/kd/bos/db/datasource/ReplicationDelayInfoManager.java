/*
 * A base for per-database delay probes. update runs the subclass's query on a pooled connection of
 * the read-only data source and stores the delay. isInTime reads the stored value without touching
 * the database.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps the replication delay of a read-only data source, as last queried on it.
 */
abstract class ReplicationDelayInfoManager {

    private static final Log log = LogFactory.getLog(ReplicationDelayInfoManager.class);

    private static final long MAX_DELAY_MILLIS = 5000L;

    private final DataSourceInfo slave;

    /**
     * -1 until the first query succeeds, and after a failed one.
     */
    private volatile long delayMillis = -1;

    ReplicationDelayInfoManager(DataSourceInfo slave) {
        this.slave = slave;
    }

    /**
     * The delay in milliseconds read on the read-only database, -1 when it is not known.
     */
    protected abstract long queryDelayMillis(Statement stmt) throws SQLException;

    void update() {
        try (Connection con = slave.getDataSource().getConnection(); Statement stmt = con.createStatement()) {
            // A three-second timeout keeps a hung status query from holding up the caller.
            stmt.setQueryTimeout(3);
            delayMillis = queryDelayMillis(stmt);
        } catch (Exception e) {
            // Any failure, including failing to get a connection, makes the delay unknown, so
            // isInTime stays false until a later update succeeds. For example, 5000 ms is in time
            // and 5001 is not.
            delayMillis = -1;
            log.warn("slave_db_delay: query delay of " + slave + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * True when the delay is known and at most 5 seconds.
     */
    boolean isInTime() {
        long delay = delayMillis;
        return delay >= 0 && delay <= MAX_DELAY_MILLIS;
    }
}
