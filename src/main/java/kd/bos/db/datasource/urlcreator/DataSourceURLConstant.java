/*
 * Holds the data-source URL settings that come from JVM system properties. Each GlobalURLParameter
 * tells a database type which property supplies extra parameters for its URL. The DM, Oracle, PG
 * and TDSQL entries also name a separate property for cluster configurations. The driver-related
 * flags are read once, when the class initializes.
 */
package kd.bos.db.datasource.urlcreator;

public final class DataSourceURLConstant {
    //TiDB JDBC驱动版本，为5时使用5.x驱动
    private static String TIDB_JDBC_DRIVER_VERSION = System.getProperty("db.tidb.jdbc_driver_version", "8");

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other value that
     * is set turns this off.
     */
    private static final boolean allowLoadLocalInfile = Boolean.parseBoolean(System.getProperty("db.mysql.url.allowLoadLocalInfile", "true"));

    /**
     * 拼接SQL Server的URLappend
     */
    public static final GlobalURLParameter sqlServerGlobalURLParameter = GlobalURLParameter.of("db.sqlserver.url.append");

    /**
     * 拼接GoldDB的URLappend
     */
    public static final GlobalURLParameter goldDBGlobalURLParameter = GlobalURLParameter.of("db.goldendb.url.append");

    /**
     * 拼接MySQL的URLappend
     */
    public static final GlobalURLParameter mysqlGlobalURLParameter = GlobalURLParameter.of("db.mysql.url.append");

    /**
     * Like the other single-key entries, this has no cluster key, so getKeyValue(true) returns an
     * empty map.
     */
    public static final GlobalURLParameter polardbGlobalURLParameter = GlobalURLParameter.of("db.polardb.url.append");

    /**
     * 拼接ClickHouse的URLappend
     */
    public static final GlobalURLParameter clickhouseGlobalURLParameter = GlobalURLParameter.of("db.clickhouse.url.append");

    /**
     * 拼接达梦 DM的URLappend
     */
    public static final GlobalURLParameter dmGlobalURLParameter = GlobalURLParameter
            .of("db.dm.url.append", null, "db.dm.cluster.url.append", null);

    /**
     * 拼接Oracle的URLappend
     */
    public static final GlobalURLParameter oracleGlobalURLParameter = GlobalURLParameter
            .of("db.oracle.url.append", null, "db.oracle.cluster.url.append", null);

    /**
     * 拼接postgres的URLappend
     */
    public static final GlobalURLParameter pgGlobalURLParameter = GlobalURLParameter
            .of("db.pg.url.append", null, "db.pg.cluster.url.append", null);

    /**
     * 拼接tdsql的URLappend
     */
    public static final GlobalURLParameter tdsqlGlobalURLParameter = GlobalURLParameter
            .of("db.tdsql.url.append", null, "db.tdsql.cluster.url.append", null);

    public static boolean isTiDBUseDriver5() {
        return "5".equals(TIDB_JDBC_DRIVER_VERSION);
    }

    /**
     * Returns false regardless of any property.
     */
    public static boolean isUseMariaDbDriver() {
        return false;
    }

    public static boolean isAllowLoadLocalInfile(){
        return allowLoadLocalInfile;
    }
}
