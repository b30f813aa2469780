/*
 * Lists the database kinds that can be configured. Each one carries a numeric login type, the
 * platform DBType, a default port, a lowercase key, a display label and a default instance string
 * that is empty for some kinds. getByDbName and getByLoginType scan values() in declaration order
 * and fall back to MYSQL when nothing matches, so they never return null. Questions about what a
 * kind supports, such as whether an instance must be entered or whether clusters are allowed, are
 * answered by membership in fixed arrays.
 */
package kd.bos.dc.mc;

import kd.bos.db.DBType;

import org.apache.commons.lang.ArrayUtils;

public enum MCDBType {
    /**
     * Argument order: login type, DBType, default port, key, display label, default instance
     * string. The first five constants use literal login numbers; the rest take DBType's own
     * getValue.
     */
    MYSQL(2, DBType.MySQL, 3306, "mysql", "MySQL", ""),
    ORACLE(0, DBType.Oracle, 1521, "oracle", "Oracle", "orcl"),
    POSTGRES(1, DBType.PostgreSQL, 5432, "postgresql", "Postgresql", "postgres"),
    DM(3, DBType.DM, 5236, "dameng", "DaMeng", ""),
    SQL_SERVER(6, DBType.SQLServer, 1433, "sqlserver", "SQL Server", ""),
    GAUSS_DB(DBType.GaussDB.getValue(), DBType.GaussDB, 5432, "gaussdb", "GaussDB", "postgres"),
    GAUSS_DB_ORACLE(DBType.GaussDB_Oracle.getValue(), DBType.GaussDB_Oracle, 5432, "gaussdb_oracle", "Gaussdb_Oracle", "orcl"),
    KING_BASE(DBType.KingBase.getValue(), DBType.KingBase, 54322, "kingbase", "KingBase", "system"),
    VAST_BASE(DBType.Vastbase.getValue(), DBType.Vastbase, 5432, "vastbase", "VastBase", "postgres"),
    TD_SQL(DBType.TDSQL.getValue(), DBType.TDSQL, 3306, "tdsql", "TDSQL", ""),
    G_BASE(DBType.Gbase.getValue(), DBType.Gbase, 5432, "gbase", "GBase", "postgres"),
    TIDB(DBType.TiDB.getValue(), DBType.TiDB, 5432, "tidb", "TIDB", ""),
    YAS_DB(DBType.YasDB.getValue(), DBType.YasDB, 1688, "yashandb", "YashanDB", ""),
    OCEAN_BASE_ORACLE(DBType.OceanBase_Oracle.getValue(), DBType.OceanBase_Oracle, 1521, "oceanbase_oracle", "Oceanbase(ForOracle)", ""),
    GOLDEN_DB(DBType.GoldenDB.getValue(), DBType.GoldenDB, 3306, "goldendb", "GoldenDB", ""),
    POLAR_DB(DBType.PolarDB.getValue(), DBType.PolarDB, 3306, "polardb", "PolarDB", ""),
    OSCAR(DBType.Oscar.getValue(), DBType.Oscar, 2003, "oscar","Oscar", "OSRDB"),
    GAUSS200(DBType.Gauss200.getValue(), DBType.Gauss200, 5432, "opengauss", "OpenGauss", "postgres"),
    GREEN_PLUM(DBType.Greenplum.getValue(), DBType.Greenplum, 5432, "greenplum", "Greenplum", ""),
    CLICK_HOUSE(DBType.ClickHouse.getValue(), DBType.ClickHouse, 9000, "clickhouse", "ClickHouse", ""),
    ;


    /**
     * The number that getByLoginType matches on.
     */
    final int loginType;
    final DBType dbType;
    final int dbPort;
    final String dbName;
    final String dbNameShow;
    final String dbInstance;

    /**
     * Read only by mustInputInstance. Kinds not listed here, such as MYSQL, DM or CLICK_HOUSE,
     * report false.
     */
    private static final MCDBType[] NEED_INSTANCE_TYPES = new MCDBType[]{
            ORACLE,
            POSTGRES,
            SQL_SERVER,
            GAUSS_DB,
            KING_BASE,
            VAST_BASE,
            G_BASE,
            GAUSS_DB_ORACLE,
            GREEN_PLUM,
            OSCAR
    };

    /**
     * 支持创建的数据库类型
     */
    public static final MCDBType[] SUPPORTED_CREATE_TYPES = new MCDBType[]{
            POSTGRES,
            MYSQL,
    };

    /**
     * 集群支持了的数据库类型
     */
    public static final MCDBType[] SUPPORTED_CLUSTER = new MCDBType[]{
            ORACLE,
            POSTGRES,
            DM,
            TD_SQL,
            GAUSS_DB,
            OCEAN_BASE_ORACLE,
            YAS_DB,
            MYSQL,
            GOLDEN_DB,
            GAUSS_DB_ORACLE,
    };

    /**
     * 支持检查存储过程的数据库
     */
    public static final MCDBType[] SUPPORTED_CHECK_PROCEDURES = new MCDBType[]{
            MYSQL,
    };
    /**
    * 用于数据分析的数据库类型
    **/
    public static final MCDBType[] FOR_DATA_ANALYSIS = new MCDBType[]{
            CLICK_HOUSE
    };


    MCDBType(int loginType, DBType dbType, int dbPort, String dbName, String dbNameShow, String dbInstance) {
        this.loginType = loginType;
        this.dbType = dbType;
        this.dbPort = dbPort;
        this.dbName = dbName;
        this.dbNameShow = dbNameShow;
        this.dbInstance = dbInstance;
    }


    public int getLoginType() {
        return loginType;
    }

    public DBType getDbType() {
        return dbType;
    }

    public int getDbPort() {
        return dbPort;
    }

    public String getDbName() {
        return dbName;
    }

    public String getDbNameShow() {
        return dbNameShow;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    /**
     * Exact, case-sensitive match on the key, unlike getByDbName. For example "MySQL" is not valid
     * here, yet getByDbName("MySQL") returns MYSQL. A null argument throws NullPointerException.
     */
    public static boolean valid(String dbName) {
        for (MCDBType value : MCDBType.values()) {
            if (dbName.equals(value.dbName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first constant in declaration order whose key matches, ignoring case. An unknown
     * name such as "db2" quietly yields MYSQL, so call valid first when that fallback is unwanted.
     * A null argument throws NullPointerException.
     */
    public static MCDBType getByDbName(String dbName) {
        for (MCDBType value : MCDBType.values()) {
            if (dbName.equalsIgnoreCase(value.dbName)) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * The first constant in declaration order that has this login type wins. For example 6 gives
     * SQL_SERVER, and a number that no constant uses gives MYSQL.
     */
    public static MCDBType getByLoginType(int loginType) {
        for (MCDBType value : MCDBType.values()) {
            if (loginType == value.loginType) {
                return value;
            }
        }
        return MYSQL;
    }

    /**
     * Each capability check here and below is a linear ArrayUtils.contains scan over its array.
     * Adding a kind to an array changes that answer with no other edits.
     */
    public boolean mustInputInstance() {
        return ArrayUtils.contains(NEED_INSTANCE_TYPES, this);
    }

    public boolean isSupportedCluster() {
        return ArrayUtils.contains(SUPPORTED_CLUSTER, this);
    }

    public boolean isSupportedCreate() {
        return ArrayUtils.contains(SUPPORTED_CREATE_TYPES, this);
    }

    public boolean isSupportedCheckProcedures() {
        return ArrayUtils.contains(SUPPORTED_CHECK_PROCEDURES, this);
    }

    public boolean isForDataAnalysis() {
        return ArrayUtils.contains(FOR_DATA_ANALYSIS, this);
    }

}
