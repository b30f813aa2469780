/*
 * Binds a DBCP BasicDataSource to XDataSource, which hands out its connections; close shuts that
 * BasicDataSource down.
 */
package kd.bos.db.datasource.x;

import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * A dbcp pool.
 */
public class DBCPDataSource extends XDataSource {

    private final BasicDataSource ds;

    DBCPDataSource(BasicDataSource ds) {
        super(ds);
        this.ds = ds;
    }

    @Override
    public void close() throws SQLException {
        ds.close();
    }
}
