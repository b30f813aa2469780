/*
 * Reads the delay from the replica status row of a read-only server of the MySQL family, trying
 * the newer status statement first and then the older one.
 */
package kd.bos.db.datasource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The delay is the replica status' Seconds_Behind_Master (Seconds_Behind_Source on MySQL 8); a
 * server with no replica status has no delay, and a stopped replica an unknown one.
 */
class ReplicationDelayInfoManagerMySQLImpl extends ReplicationDelayInfoManager {

    ReplicationDelayInfoManagerMySQLImpl(DataSourceInfo master, DataSourceInfo slave) {
        super(slave);
    }

    @Override
    protected long queryDelayMillis(Statement stmt) throws SQLException {
        // A cursor fetch (the URL's useCursorFetch) of the replica status never answers on MariaDB.
        stmt.setFetchSize(0);
        ResultSet rs;
        try {
            rs = stmt.executeQuery("/*dialect*/SHOW REPLICA STATUS");
        } catch (SQLException e) {
            // Servers that reject SHOW REPLICA STATUS get the older statement. If that fails too,
            // the exception reaches update.
            rs = stmt.executeQuery("/*dialect*/SHOW SLAVE STATUS");
        }
        try (ResultSet status = rs) {
            if (!status.next()) {
                return 0;
            }
            ResultSetMetaData md = status.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                // The column is matched by its label prefix, so either column name works.
                if (md.getColumnLabel(i).startsWith("Seconds_Behind_")) {
                    long seconds = status.getLong(i);
                    // For example, 2 seconds gives 2000. An SQL NULL gives -1, and so does a row
                    // that has no such column.
                    return status.wasNull() ? -1 : seconds * 1000;
                }
            }
            return -1;
        }
    }
}
