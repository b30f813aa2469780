/*
 * Loading the class performs the registration, so any code that touches PG, MY or BOTH has both
 * data sources before its first query. open binds the matching tenant and account to the thread,
 * and callers hold the returned context in try-with-resources.
 */
package kd.bos.db;

import java.util.Properties;

import kd.bos.db.datasource.InitCustomDataSource;

/**
 * The routes the tests use, set up the way a caller does: route "pg" on PostgreSQL database test
 * and route "my" on MariaDB database test (typed mysql), for tenant t1 / account acc1.
 */
public final class TestRoutes {
    public static final String TENANT = "t1";
    public static final String ACCOUNT = "acc1";
    public static final DBRoute PG = DBRoute.of("pg");
    public static final DBRoute MY = DBRoute.of("my");
    public static final DBRoute[] BOTH = {PG, MY};

    static {
        // The platform's MySQL databases run READ COMMITTED (MariaDB 10.x names it tx_isolation).
        Properties my = new Properties();
        my.setProperty("dataSource.sessionVariables", "tx_isolation='READ-COMMITTED'");
        InitCustomDataSource.setupDataSource(TENANT, ACCOUNT, "pg", DBType.PostgreSQL, "127.0.0.1", 5432, "test",
                "postgres", "", null, 1, false);
        InitCustomDataSource.setupDataSource(TENANT, ACCOUNT, "my", DBType.MySQL, "127.0.0.1", 3306, "test",
                "root", "", my, 1, false);
    }

    private TestRoutes() {
    }

    /**
     * Opens the request context of t1 / acc1 on the current thread.
     */
    public static RequestContextInfo open() {
        // The returned context is what callers close to end the binding.
        return new RequestContextInfo(TENANT, ACCOUNT).setupThreadRequestContext();
    }

    public static int count(DBRoute route, String table) {
        // Returns -1 when no row comes back. The null argument is the parameter array.
        return DB.query(route, "select count(*) from " + table, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }
}
