/*
 * Decides which read-write and read-only pairs get their replication delay watched.
 */
package kd.bos.db.datasource;

/**
 * The delay is watched only from a read-write data source to a read-only one of the same database
 * type.
 */
public class CommonReplicationDelayPreDetector implements ReplicationDelayPreDetector {

    @Override
    public boolean doDetect(DataSourceInfo master, DataSourceInfo slave) {
        DBConfig m = master.getDBConfig();
        DBConfig s = slave.getDBConfig();
        // A read-only master, a writable slave or a mismatch of database types each leave the pair
        // unwatched.
        return !m.isReadOnly() && s.isReadOnly() && m.getDBType() == s.getDBType();
    }
}
