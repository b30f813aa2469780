/*
 * Pre-check that asks the master MySQL server whether group replication is configured, and refuses
 * delay tracking when it is or when the probe itself fails.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MySQLReplicationDelayPreDetector implements ReplicationDelayPreDetector {
    private static final Log log = LogFactory.getLog(MySQLReplicationDelayPreDetector.class);

    private static final String MGR_DETECT_SQL = "/*dialect*/SHOW VARIABLES LIKE 'group_replication_group_name'";

    @Override
    public boolean doDetect(DataSourceInfo master, DataSourceInfo slave) {
        Objects.requireNonNull(master, "Master datasource can not be null");
        Objects.requireNonNull(slave, "Slave datasource can not be null");

        try (Connection con = master.getDataSource().getConnection();
             Statement stmt = con.createStatement()) {
            // Caps the probe at three seconds so an unresponsive master cannot stall the caller.
            stmt.setQueryTimeout(3);
            try (ResultSet rs =stmt.executeQuery(MGR_DETECT_SQL)) {
                if (rs.next()) {
                    // SHOW VARIABLES returns name and value columns, so column 2 is the group
                    // name; no row or a blank value means group replication is not in use and the
                    // check passes.
                    String groupName = rs.getString(2);
                    if (groupName != null && !groupName.trim().isEmpty()) {// MySQL MGR 时直接关闭延迟感知
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            log.warn("slave_db_delay: mysql mgr detect cause an exception, the detail message: " + ex.getMessage(),
                ex);
            return false;
        }
        return true;
    }
}
