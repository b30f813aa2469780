/*
 * Reports the replication lag of a PostgreSQL standby in milliseconds, from one query run on the
 * statement the superclass passes in.
 */
package kd.bos.db.datasource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A standby that has replayed all it received is in time; otherwise the delay is the age of the
 * last replayed transaction. A server not in recovery has no delay.
 */
class ReplicationDelayInfoManagerPGImpl extends ReplicationDelayInfoManager {

    /**
     * The epoch difference is in seconds with a fraction, so 2.5 s becomes 2500 ms; coalesce gives
     * -1 when no transaction has been replayed yet.
     */
    private static final String DELAY_SQL = "/*dialect*/select case when not pg_is_in_recovery()"
            + " or pg_last_wal_receive_lsn() = pg_last_wal_replay_lsn() then 0"
            + " else coalesce(cast(extract(epoch from now() - pg_last_xact_replay_timestamp()) * 1000 as bigint), -1) end";

    ReplicationDelayInfoManagerPGImpl(DataSourceInfo master, DataSourceInfo slave) {
        super(slave);
    }

    @Override
    protected long queryDelayMillis(Statement stmt) throws SQLException {
        try (ResultSet rs = stmt.executeQuery(DELAY_SQL)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }
}
