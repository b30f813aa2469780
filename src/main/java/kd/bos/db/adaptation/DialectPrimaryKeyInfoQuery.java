/*
 * Builds a catalog query that lists a table's primary-key column names for one database type, runs
 * it through DB.queryDataSet and returns the first column of each result row in the order the
 * database returns them. The type is fixed when the object is built, and each getPrimaryKeys call
 * rebuilds the SQL from it and the table name. The name's case is changed per dialect: upper case
 * for the Oracle-style group, SQL Server, YasDB and HANA, lower case for the PostgreSQL group and
 * ClickHouse, and left as given for the MySQL group.
 */
package kd.bos.db.adaptation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.KDExceptionKit;

public class DialectPrimaryKeyInfoQuery implements PrimaryKeyInfoQuery {

    /**
     * Chooses the SQL branch in getPrimaryKeysQuerySql; it cannot change after construction.
     */
    private final DBType dbType;

    public DialectPrimaryKeyInfoQuery(DBType dbType) {
        this.dbType = dbType;
    }

    @Override
    public List<String> getPrimaryKeys(DBRoute dbRoute, String table) {
        // The SQL is built inside the resource expression, so the unsupported-type exception is
        // also caught and wrapped by KDExceptionKit, and the DataSet is closed on every path.
        try (DataSet ds = DB.queryDataSet("getPrimaryKeys", dbRoute,
                getPrimaryKeysQuerySql(dbType, table))) {
            List<String> ret = new ArrayList<>(1);
            while (ds.hasNext()) {
                Row row = ds.next();
                // Reads by position, so each dialect query must put the key column first; a table
                // without a key gives an empty list.
                ret.add(row.getString(0));
            }
            return ret;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    private String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
        // The Oracle-style query orders by constraint position, so a composite key comes back in
        // key order.
        if (DBType.Oracle == dbType || DBType.DM == dbType
                || DBType.OceanBase_Oracle == dbType || DBType.Oscar == dbType) {
            // 只能在租户/账号下使用,其他情况要使用all_constraints.owner来筛选
            return "/*dialect*/select col.column_name from user_constraints con,"
                    + " user_cons_columns col where con.constraint_name = col.constraint_name"
                    + " and con.constraint_type='P' and col.table_name = '"
                    + tableName.toUpperCase() + "' order by position";
        } else if (DBType.MySQL == dbType || DBType.PolarDB == dbType
                || DBType.TDSQL == dbType || DBType.TiDB == dbType
                || dbType == DBType.GoldenDB) {
            // schema()是当前的存储
            return "/*dialect*/select column_name from information_schema.columns where table_name"
                    + " = '" + tableName + "' and TABLE_SCHEMA = schema() and column_key = 'PRI'";
        } else if (DBType.PostgreSQL == dbType || DBType.GaussDB == dbType
                || DBType.GaussDB_Oracle == dbType || DBType.KingBase == dbType
                || DBType.Vastbase == dbType || DBType.Gbase == dbType
                || DBType.Greenplum == dbType) {
            // Restricted to current_schema() and ordered by ordinal_position, so the key order is
            // kept.
            return "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco"
                    + " join information_schema.key_column_usage kcu"
                    + " on kcu.constraint_name = tco.constraint_name"
                    + " and kcu.constraint_schema = tco.constraint_schema"
                    + " and kcu.constraint_name = tco.constraint_name"
                    + " where kcu.constraint_schema =  current_schema() and tco.constraint_type ="
                    + " 'PRIMARY KEY' and kcu.table_name = '" + tableName.toLowerCase()
                    + "' order by kcu.ordinal_position";
        } else if (DBType.SQLServer == dbType) {
            // Matches user tables ('U') whose index name also exists as a 'PK' object; this query
            // has no ORDER BY.
            return "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id"
                    + " and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c"
                    + " on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1"
                    + " from sysobjects where xtype = 'PK' and name = i.name) and o.name= '"
                    + tableName.toUpperCase() + "'";
        } else if (DBType.YasDB == dbType) {
            // Same shape as the Oracle-style query but without ORDER BY.
            return "/*dialect*/select col.column_name from user_constraints con,"
                    + " user_cons_columns col"
                    + " where con.constraint_name = col.constraint_name"
                    + " and con.constraint_type='P' and col.table_name = '"
                    + tableName.toUpperCase() + "'";
        } else if (DBType.HANA == dbType) {
            // Locale.ENGLISH keeps upper-casing independent of the default locale, which the other
            // upper-casing branches use.
            return String.format(
                    "/*dialect*/SELECT COLUMN_NAME FROM SYS.INDEX_COLUMNS WHERE SCHEMA_NAME = "
                            + "CURRENT_SCHEMA AND TABLE_NAME = '%s' AND CONSTRAINT = 'PRIMARY KEY'",
                    tableName.toUpperCase(Locale.ENGLISH));
        } else if (DBType.ClickHouse == dbType) {
            // Filters by table name only, in any database, and returns the table's primary_key
            // value as stored.
            return String
                    .format("/*dialect*/SELECT primary_key FROM system.tables WHERE  table = '%s'",
                            tableName.toLowerCase(Locale.ENGLISH));
        }
        // Every type not matched above ends here; getPrimaryKeys wraps this exception.
        throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
    }

}
