/*
 * Binds a Hikari pool to XDataSource, which hands out its connections; close shuts that pool down.
 */
package kd.bos.db.datasource.x;

import com.zaxxer.hikari.HikariDataSource;

/**
 * A Hikari pool.
 */
public class XHikariDataSource extends XDataSource {

    private final HikariDataSource ds;

    XHikariDataSource(HikariDataSource ds) {
        super(ds);
        this.ds = ds;
    }

    @Override
    public void close() {
        ds.close();
    }
}
