/*
 * Chooses the pre-check by the master's database type: MySQL masters get the common check followed
 * by the group replication probe, and all others get only the common check.
 */
package kd.bos.db.datasource;

import kd.bos.db.DBType;

public class ReplicationDelayPreDetectorFactory {
    public static ReplicationDelayPreDetector get(DataSourceInfo master, DataSourceInfo slave) {
        CommonReplicationDelayPreDetector commonDetector = new CommonReplicationDelayPreDetector();
        if (master.getDBConfig().getDBType() == DBType.MySQL) {
            return new ListReplicationDelayPreDetector(commonDetector, new MySQLReplicationDelayPreDetector());
        }
        return commonDetector;
    }
}
