/*
 * Binds a Druid pool to XDataSource, which hands out its connections; close shuts that pool down.
 */
package kd.bos.db.datasource.x;

/**
 * A Druid pool.
 */
public class DruidDataSource extends XDataSource {

    private final com.alibaba.druid.pool.DruidDataSource ds;

    DruidDataSource(com.alibaba.druid.pool.DruidDataSource ds) {
        super(ds);
        this.ds = ds;
    }

    @Override
    public void close() {
        ds.close();
    }
}
