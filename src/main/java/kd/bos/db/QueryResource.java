/*
 * Pairs a cleanup action with the connection of an open query; closeWithConnection releases both
 * and reports errors only as warnings.
 */
package kd.bos.db;

import java.sql.SQLException;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * What an open query still holds: its statement and result set (released by the closer) and its
 * connection.
 */
final class QueryResource {
    private static final Log log = LogFactory.getLog("DB");
    private final DelegateConnection con;
    private final String sql;
    /**
     * In DBImpl.queryImpl this releases the implicit transaction and closes the result set and
     * statement.
     */
    private final AutoCloseable closer;

    QueryResource(DelegateConnection con, String sql, AutoCloseable closer) {
        this.con = con;
        this.sql = sql;
        this.closer = closer;
    }

    /**
     * Runs the closer, then closes the connection even when the closer fails.
     */
    void closeWithConnection() {
        try {
            closer.close();
        } catch (Exception e) {
            log.warn("DB close query resource error: " + e.getMessage() + ", sql: " + sql);
        } finally {
            try {
                // Closed in finally, so a failing closer never leaves the connection open; neither
                // failure reaches the caller.
                con.close();
            } catch (SQLException e) {
                log.warn("DB close connection error: " + e.getMessage() + ", sql: " + sql);
            }
        }
    }
}
