/*
 * Translates database-type identifiers between four forms: the string code stored on a data-center
 * instance, an integer code (the "Ksql" form in the method names), the kd.bos.db.DBType enum and
 * the kd.bos.xdb.datasource.DBType enum. Each static method is a stateless switch from one form to
 * another, and none of them calls another, so a new database type must be added separately to each
 * switch that should know it. Instance codes can be redirected to a related type by JVM system
 * properties; the other methods are fixed tables. Unknown input always ends in an exception, but
 * the exception class differs from method to method.
 */
package kd.bos.db.adaptation;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.DBInstance;

/**
 * Holds only static methods and no fields, so calls from any thread share no state.
 */
public class DBTypeAdaptationConvertUtil {

    /**
     * Maps the instance's dbtype string to a DBType. The string is trimmed before matching, so " 2
     * " resolves like "2", and a null dbtype fails in trim() with a NullPointerException. tenantId
     * and accountId are used only in the error message. These codes are not the integer codes of
     * convertTypeKsqlToDB. Instance "0" is Oracle and "2" is MySQL, while Ksql 2 is Oracle and 6
     * is MySQL. Only the codes from 14 upward that both switches list name the same type in both.
     */
    public static DBType convertTypeInstanceToDB(DBInstance dbInstance, String tenantId, String accountId) {
        String dbtype = dbInstance.getDbtype().trim();

        DBType dbTypeEnum;
        switch (dbtype) {
        case "0":
            dbTypeEnum = DBType.Oracle;
            // Only Oracle reads the port, so only an Oracle instance needs a numeric one.
            int port = Integer.parseInt(dbInstance.getDbport());
            // Boolean.getBoolean is true only when the system property exists and equals "true",
            // ignoring case. A port of "5236" with -Doracle_5236_as_dm=true therefore gives DM,
            // while any other port or an unset property keeps Oracle. The parseInt above runs
            // before this test, so a blank or non-numeric port throws NumberFormatException even
            // when the property is off.
            if (port == 5236 && Boolean.getBoolean("oracle_5236_as_dm")) {
                dbTypeEnum = DBType.DM;
            }
            break;
        // Codes 1 and 4 share this branch and always produce the same result.
        case "1":
        case "4":
            dbTypeEnum = DBType.PostgreSQL;
            // pg_as_gs is tested first, so when both pg_as_gs and pg_as_gs100 are true the result
            // is GS. With neither set it stays PostgreSQL. No case maps to GS directly, so this
            // branch and code 5 are the only ways an instance code yields GS.
            if (Boolean.getBoolean("pg_as_gs")) {
                dbTypeEnum = DBType.GS;
            } else if (Boolean.getBoolean("pg_as_gs100")) {
                dbTypeEnum = DBType.GS100;
            }
            break;
        case "2":
            dbTypeEnum = DBType.MySQL;
            break;
        case "3":
            dbTypeEnum = DBType.DM;
            break;
        // Code 5 defaults to GS100, and pg_as_gs turns it into GS as well. pg_as_gs100 is not
        // consulted here, since GS100 is already the result without it.
        case "5":
            dbTypeEnum = DBType.GS100;
            if (Boolean.getBoolean("pg_as_gs")) {
                dbTypeEnum = DBType.GS;
            }
            break;
        case "6":
            dbTypeEnum = DBType.SQLServer;
            break;
        case "14":
            dbTypeEnum = DBType.GaussDB;
            break;
        case "15":
            dbTypeEnum = DBType.KingBase;
            break;
        case "16":
            dbTypeEnum = DBType.Vastbase;
            break;
        case "17":
            dbTypeEnum = DBType.TDSQL;
            break;
        case "18":
            dbTypeEnum = DBType.Gbase;
            break;
        case "19":
            dbTypeEnum = DBType.TiDB;
            break;
        case "20":
            dbTypeEnum = DBType.YasDB;
            break;
        case "21":
            dbTypeEnum = DBType.OceanBase_Oracle;
            break;
        case "24":
            dbTypeEnum = DBType.GoldenDB;
            break;
        case "25":
            dbTypeEnum = DBType.GaussDB_Oracle;
            break;
        case "26":
            dbTypeEnum = DBType.PolarDB;
            break;
        case "27":
            dbTypeEnum = DBType.Oscar;
            break;
        case "101":
            dbTypeEnum = DBType.HANA;
            break;
        case "103":
            dbTypeEnum = DBType.Gauss200;
            break;
        case "104":
            dbTypeEnum = DBType.Greenplum;
            break;
        case "105":
            dbTypeEnum = DBType.ClickHouse;
            break;
        case "201":
            dbTypeEnum = DBType.H2_MEM;
            break;
        // Any other code lands here, for example "7", "22" or a string that is empty after
        // trimming. The message joins the localized DBConfig_5 prefix from the bos-dbengine
        // bundle, with the given text as the default, to the untrimmed dbtype as stored and the
        // tenant, account and route key. This lets the failing instance be identified.
        default:
            String msg = Resources.get("bos-dbengine", "DBConfig_5", "数据中心实例的数据库类型不正确：", new Object[0])
                + dbInstance.getDbtype() + ", tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey="
                + dbInstance.getRouteKey();
            throw new RuntimeException(msg);
        }
        return dbTypeEnum;
    }

    /**
     * Maps the integer code through a fixed table and applies none of the system-property
     * overrides of convertTypeInstanceToDB, so 12 always means GS and 13 always GS100. Codes
     * outside the table, such as 0, 1, 4 or 22, throw IllegalArgumentException, whose message does
     * not include the offending value.
     */
    public static DBType convertTypeKsqlToDB(int dbType) {
        DBType type;
        switch (dbType) {
        case 2:
            type = DBType.Oracle;
            break;
        case 3:
            type = DBType.SQLServer;
            break;
        case 5:
            type = DBType.PostgreSQL;
            break;
        case 6:
            type = DBType.MySQL;
            break;
        case 11:
            type = DBType.DM;
            break;
        case 12:
            type = DBType.GS;
            break;
        case 13:
            type = DBType.GS100;
            break;
        case 14:
            type = DBType.GaussDB;
            break;
        case 15:
            type = DBType.KingBase;
            break;
        case 16:
            type = DBType.Vastbase;
            break;
        case 17:
            type = DBType.TDSQL;
            break;
        case 18:
            type = DBType.Gbase;
            break;
        case 19:
            type = DBType.TiDB;
            break;
        case 20:
            type = DBType.YasDB;
            break;
        case 21:
            type = DBType.OceanBase_Oracle;
            break;
        case 24:
            type = DBType.GoldenDB;
            break;
        case 25:
            type = DBType.GaussDB_Oracle;
            break;
        case 26:
            type = DBType.PolarDB;
            break;
        case 27:
            type = DBType.Oscar;
            break;
        case 101:
            type = DBType.HANA;
            break;
        case 103:
            type = DBType.Gauss200;
            break;
        case 104:
            type = DBType.Greenplum;
            break;
        case 105:
            type = DBType.ClickHouse;
            break;
        case 201:
            type = DBType.H2_MEM;
            break;
        default:
            throw new IllegalArgumentException("Unsupported database type");
        }
        return type;
    }

    /**
     * Lists the same codes as convertTypeKsqlToDB and maps each to the matching lower-case xdb
     * constant, e.g. 11 gives DM there and dm here. Unknown codes throw IllegalArgumentException
     * without the value.
     */
    public static kd.bos.xdb.datasource.DBType convertTypeKsqlToXDB(int dbType) {
        kd.bos.xdb.datasource.DBType xdbDbType;
        switch (dbType) {
        case 2:
            xdbDbType = kd.bos.xdb.datasource.DBType.oracle;
            break;
        case 3:
            xdbDbType = kd.bos.xdb.datasource.DBType.sqlserver;
            break;
        case 5:
            xdbDbType = kd.bos.xdb.datasource.DBType.postgresql;
            break;
        case 6:
            xdbDbType = kd.bos.xdb.datasource.DBType.mysql;
            break;
        case 11:
            xdbDbType = kd.bos.xdb.datasource.DBType.dm;
            break;
        case 12:
            xdbDbType = kd.bos.xdb.datasource.DBType.gs;
            break;
        case 13:
            xdbDbType = kd.bos.xdb.datasource.DBType.gs100;
            break;
        case 14:
            xdbDbType = kd.bos.xdb.datasource.DBType.gaussdb;
            break;
        case 15:
            xdbDbType = kd.bos.xdb.datasource.DBType.kingbase;
            break;
        case 16:
            xdbDbType = kd.bos.xdb.datasource.DBType.vastbase;
            break;
        case 17:
            xdbDbType = kd.bos.xdb.datasource.DBType.tdsql;
            break;
        case 18:
            xdbDbType = kd.bos.xdb.datasource.DBType.gbase;
            break;
        case 19:
            xdbDbType = kd.bos.xdb.datasource.DBType.tidb;
            break;
        case 20:
            xdbDbType = kd.bos.xdb.datasource.DBType.yasdb;
            break;
        case 21:
            xdbDbType = kd.bos.xdb.datasource.DBType.oceanbase_oracle;
            break;
        case 24:
            xdbDbType = kd.bos.xdb.datasource.DBType.goldendb;
            break;
        case 25:
            xdbDbType = kd.bos.xdb.datasource.DBType.gaussdb_oracle;
            break;
        case 26:
            xdbDbType = kd.bos.xdb.datasource.DBType.polardb;
            break;
        case 27:
            xdbDbType = kd.bos.xdb.datasource.DBType.oscar;
            break;
        case 101:
            xdbDbType = kd.bos.xdb.datasource.DBType.hana;
            break;
        case 103:
            xdbDbType = kd.bos.xdb.datasource.DBType.gauss200;
            break;
        case 104:
            xdbDbType = kd.bos.xdb.datasource.DBType.greenplum;
            break;
        case 105:
            xdbDbType = kd.bos.xdb.datasource.DBType.clickhouse;
            break;
        case 201:
            xdbDbType = kd.bos.xdb.datasource.DBType.h2_mem;
            break;
        default:
            throw new IllegalArgumentException("Unsupported database type");
        }
        return xdbDbType;
    }

    /**
     * Gets each int by asking the matching kd.bos.db.DBType constant for getValue() rather than
     * listing literal codes, so the result follows whatever values that enum defines. A null
     * argument throws NullPointerException when the switch reads it. Any unlisted constant raises
     * UnsupportedOperationException, carrying the localized KSqlTransferImpl_0 prefix followed by
     * the constant.
     */
    public static int convertTypeXDBToKsql(kd.bos.xdb.datasource.DBType dbType) {
        int dbTypeValue;
        switch (dbType) {
            case oracle:
                dbTypeValue = kd.bos.db.DBType.Oracle.getValue();
                break;
            case sqlserver:
                dbTypeValue = kd.bos.db.DBType.SQLServer.getValue();
                break;
            case postgresql:
                dbTypeValue = kd.bos.db.DBType.PostgreSQL.getValue();
                break;
            case mysql:
                dbTypeValue = kd.bos.db.DBType.MySQL.getValue();
                break;
            case dm:
                dbTypeValue = kd.bos.db.DBType.DM.getValue();
                break;
            case gs:
                dbTypeValue = kd.bos.db.DBType.GS.getValue();
                break;
            case gs100:
                dbTypeValue = kd.bos.db.DBType.GS100.getValue();
                break;
            case gaussdb:
                dbTypeValue = kd.bos.db.DBType.GaussDB.getValue();
                break;
            case gaussdb_oracle:
                dbTypeValue = kd.bos.db.DBType.GaussDB_Oracle.getValue();
                break;
            case kingbase:
                dbTypeValue = kd.bos.db.DBType.KingBase.getValue();
                break;
            case vastbase:
                dbTypeValue = kd.bos.db.DBType.Vastbase.getValue();
                break;
            case tdsql:
                dbTypeValue = kd.bos.db.DBType.TDSQL.getValue();
                break;
            case gbase:
                dbTypeValue = kd.bos.db.DBType.Gbase.getValue();
                break;
            case tidb:
                dbTypeValue = kd.bos.db.DBType.TiDB.getValue();
                break;
            case yasdb:
                dbTypeValue = kd.bos.db.DBType.YasDB.getValue();
                break;
            case oceanbase_oracle:
                dbTypeValue = kd.bos.db.DBType.OceanBase_Oracle.getValue();
                break;
            case goldendb:
                dbTypeValue = kd.bos.db.DBType.GoldenDB.getValue();
                break;
            case polardb:
                dbTypeValue = kd.bos.db.DBType.PolarDB.getValue();
                break;
            case oscar:
                dbTypeValue = kd.bos.db.DBType.Oscar.getValue();
                break;
            case hana:
                dbTypeValue = kd.bos.db.DBType.HANA.getValue();
                break;
            case gauss200:
                dbTypeValue = kd.bos.db.DBType.Gauss200.getValue();
                break;
            case greenplum:
                dbTypeValue = kd.bos.db.DBType.Greenplum.getValue();
                break;
            case clickhouse:
                dbTypeValue = kd.bos.db.DBType.ClickHouse.getValue();
                break;
            case h2_mem:
                dbTypeValue = kd.bos.db.DBType.H2_MEM.getValue();
                break;
            default:
                throw new UnsupportedOperationException(
                    Resources.get("bos-dbengine", "KSqlTransferImpl_0", "不支持的数据库类型: ", new Object[0]) + dbType);
        }
        return dbTypeValue;
    }

    /**
     * Returns directly from each case, so no break statements are needed. An unlisted constant
     * throws a RuntimeException built from the bos-dbengine DB_0 prefix plus the constant. It is
     * the exact reverse of convertTypeDBToXDB for every pair the two switches list, e.g. gs100
     * gives GS100 and GS100 gives gs100.
     */
    public static DBType convertTypeXDBToDB(kd.bos.xdb.datasource.DBType dbType) {
        switch (dbType) {
        case oracle:
            return DBType.Oracle;
        case sqlserver:
            return DBType.SQLServer;
        case postgresql:
            return DBType.PostgreSQL;
        case mysql:
            return DBType.MySQL;
        case dm:
            return DBType.DM;
        case gs:
            return DBType.GS;
        case gs100:
            return DBType.GS100;
        case gaussdb:
            return DBType.GaussDB;
        case gaussdb_oracle:
            return DBType.GaussDB_Oracle;
        case kingbase:
            return DBType.KingBase;
        case vastbase:
            return DBType.Vastbase;
        case tdsql:
            return DBType.TDSQL;
        case gbase:
            return DBType.Gbase;
        case tidb:
            return DBType.TiDB;
        case yasdb:
            return DBType.YasDB;
        case oceanbase_oracle:
            return DBType.OceanBase_Oracle;
        case goldendb:
            return DBType.GoldenDB;
        case polardb:
            return DBType.PolarDB;
        case oscar:
            return DBType.Oscar;
        case hana:
            return DBType.HANA;
        case gauss200:
            return DBType.Gauss200;
        case greenplum:
            return DBType.Greenplum;
        case clickhouse:
            return DBType.ClickHouse;
        case h2_mem:
            return DBType.H2_MEM;
        default:
            throw new RuntimeException(Resources.get("bos-dbengine", "DB_0", "不支持数据库类型: ", new Object[0]) + dbType);
        }
    }

    /**
     * Uses the same pairs as convertTypeXDBToDB, read in reverse. A null argument throws
     * NullPointerException at the switch, and a DBType constant without a case raises
     * IllegalArgumentException. When the input comes from convertTypeInstanceToDB, the xdb type
     * reflects any GS or GS100 override applied there, not the stored instance code.
     */
    public static kd.bos.xdb.datasource.DBType convertTypeDBToXDB(DBType dbType) {
        kd.bos.xdb.datasource.DBType xdbDbType;
        switch (dbType) {
            case Oracle:
                xdbDbType = kd.bos.xdb.datasource.DBType.oracle;
                break;
            case SQLServer:
                xdbDbType = kd.bos.xdb.datasource.DBType.sqlserver;
                break;
            case PostgreSQL:
                xdbDbType = kd.bos.xdb.datasource.DBType.postgresql;
                break;
            case MySQL:
                xdbDbType = kd.bos.xdb.datasource.DBType.mysql;
                break;
            case DM:
                xdbDbType = kd.bos.xdb.datasource.DBType.dm;
                break;
            case GS:
                xdbDbType = kd.bos.xdb.datasource.DBType.gs;
                break;
            case GS100:
                xdbDbType = kd.bos.xdb.datasource.DBType.gs100;
                break;
            case GaussDB:
                xdbDbType = kd.bos.xdb.datasource.DBType.gaussdb;
                break;
            case GaussDB_Oracle:
                xdbDbType = kd.bos.xdb.datasource.DBType.gaussdb_oracle;
                break;
            case KingBase:
                xdbDbType = kd.bos.xdb.datasource.DBType.kingbase;
                break;
            case Vastbase:
                xdbDbType = kd.bos.xdb.datasource.DBType.vastbase;
                break;
            case TDSQL:
                xdbDbType = kd.bos.xdb.datasource.DBType.tdsql;
                break;
            case Gbase:
                xdbDbType = kd.bos.xdb.datasource.DBType.gbase;
                break;
            case TiDB:
                xdbDbType = kd.bos.xdb.datasource.DBType.tidb;
                break;
            case YasDB:
                xdbDbType = kd.bos.xdb.datasource.DBType.yasdb;
                break;
            case OceanBase_Oracle:
                xdbDbType = kd.bos.xdb.datasource.DBType.oceanbase_oracle;
                break;
            case GoldenDB:
                xdbDbType = kd.bos.xdb.datasource.DBType.goldendb;
                break;
            case PolarDB:
                xdbDbType = kd.bos.xdb.datasource.DBType.polardb;
                break;
            case Oscar:
                xdbDbType = kd.bos.xdb.datasource.DBType.oscar;
                break;
            case HANA:
                xdbDbType = kd.bos.xdb.datasource.DBType.hana;
                break;
            case Gauss200:
                xdbDbType = kd.bos.xdb.datasource.DBType.gauss200;
                break;
            case Greenplum:
                xdbDbType = kd.bos.xdb.datasource.DBType.greenplum;
                break;
            case ClickHouse:
                xdbDbType = kd.bos.xdb.datasource.DBType.clickhouse;
                break;
            case H2_MEM:
                xdbDbType = kd.bos.xdb.datasource.DBType.h2_mem;
                break;
            default:
                throw new IllegalArgumentException("Unsupported database type");
        }
        return xdbDbType;
    }
}
