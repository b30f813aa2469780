/*
 * Maps each database type to a PKTempTableOperator instance built once in the static initializer.
 * The get method returns the mapped instance, or a shared CommonPKTempTableOperator for any type
 * without an entry.
 */
package kd.bos.db.pktemptable.table;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBType;

public class PKTempTableOperatorFactory {
    /**
     * This map is filled only in the static block below; afterwards it is only read by get.
     */
    private static final Map<DBType, PKTempTableOperator> OPERATOR_CACHE = new HashMap<>(10);
    private static final PKTempTableOperator DEFAULT = new CommonPKTempTableOperator();

    static {
        OPERATOR_CACHE.put(DBType.MySQL, new MySQLPKTempTableOperator());
        // MySQL, GoldenDB and PolarDB each get a separate MySQLPKTempTableOperator instance rather
        // than sharing one.
        OPERATOR_CACHE.put(DBType.GoldenDB, new MySQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.PolarDB, new MySQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.PostgreSQL, new PostgreSqlPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Oscar, new OscarPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Oracle, new OraclePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.SQLServer, new SQLServerPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.DM, new DMPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TDSQL, new TDSQLPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.TiDB, new TiDBPKTempTableOperator());
        OPERATOR_CACHE.put(DBType.Vastbase, new VastbasePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.YasDB, new YasDBPKTempTableOperator());
        // OceanBase_Oracle is the only key mapped to the load-infile operator.
        OPERATOR_CACHE.put(DBType.OceanBase_Oracle, new OceanBasePKTempTableOperator());
        OPERATOR_CACHE.put(DBType.ClickHouse, new ClickHouseSqlPKTempTableOperator());
    }

    public static PKTempTableOperator get(DBType dbType) {
        // HashMap returns null for an unmapped or null type, which falls through to DEFAULT.
        PKTempTableOperator operator = OPERATOR_CACHE.get(dbType);
        if (operator != null) {
            return operator;
        } else {
            return DEFAULT;
        }
    }

    /**
     * This is the same instance that get returns for unmapped types.
     */
    public static PKTempTableOperator getDefault() {
        return DEFAULT;
    }
}
