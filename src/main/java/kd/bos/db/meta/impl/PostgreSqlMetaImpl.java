/*
 * Reads column metadata for a table in the current schema of a PostgreSQL-family database by
 * joining information_schema.columns to the system catalogs. The standard view supplies length,
 * precision, scale, nullability, default and position. The catalog joins add the raw type name and
 * the column comment. Each row becomes a Column in ordinal order, with its default trimmed of any
 * type cast.
 */
package kd.bos.db.meta.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

public class PostgreSqlMetaImpl extends AbstractMeta {
    /**
     * Shared instance that MetaFactory returns for PostgreSQL, GS, GS100, Greenplum, Gbase and
     * KingBase.
     */
    public static final PostgreSqlMetaImpl instance = new PostgreSqlMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        StringBuilder sql = new StringBuilder();
        // t.typname gives the internal type name, such as int8 or varchar, rather than the
        // standard view's data_type.
        sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        sql.append(" ,col_description(c.oid, a.attnum)   AS column_comment ");
        sql.append(" from information_schema.columns s ");
        // Casting the schema-qualified name to regclass finds the table's oid. The next join pairs
        // that oid with attnum, so col_description and pg_type are reached for the same column.
        sql.append(" join pg_class      c ON c.oid = (s.table_schema||'.'||s.table_name)::regclass ");
        sql.append(" join pg_attribute  a ON a.attrelid = c.oid AND a.attnum = s.ordinal_position ");
        sql.append(" join pg_type t on a.atttypid = t.oid  ");
        sql.append(" where s.table_schema = current_schema () and s.table_name = ? order by s.ordinal_position ");
        String querySql = dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
        // Lower-cased with the English locale to match information_schema table names for unquoted
        // identifiers.
        return DB.query(dbRoute, querySql, new Object[]{table.toLowerCase(Locale.ENGLISH)}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    String column_name = rs.getString("column_name");
                    String dataType = rs.getString("data_type");
                    long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                    int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                    int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                    // An exact match is enough here, because information_schema.columns reports
                    // 'YES' or 'NO' in upper case, unlike the lower-case values the GaussDB query
                    // builds.
                    boolean nullable = "YES".equals(rs.getString("is_nullable"));
                    int column_id = rs.getInt("ordinal_position");
                    String columnDefault = rs.getString("column_default");
                    if (columnDefault != null) {
                        // 列结果解析如:'5'::bigint 取'5'
                        columnDefault = columnDefault.split("::")[0];
                    }
                    Column column = new Column();
                    column.setColumnId(column_id);
                    column.setColumnName(column_name);
                    column.setDataType(dataType);
                    column.setDataDefault(columnDefault);
                    column.setDataLength(data_length);
                    column.setDataPrecision(data_precision);
                    column.setDataScale(data_scale);
                    column.setNullable(nullable);
                    column.setColumnComment(rs.getString("column_comment"));
                    columnList.add(column);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            return columnList;
        });
    }
}
