/*
 * Reads column metadata for a table in the current schema of a GaussDB-family database directly
 * from the pg_ system catalogs rather than from information_schema.columns. The query decodes
 * length, precision, scale and nullability itself. Each row then becomes a Column in attnum order,
 * with its default trimmed of any type cast.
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

public class GaussDBMetaImpl extends AbstractMeta {
    /**
     * Shared instance that MetaFactory returns for GaussDB, Vastbase and GaussDB_Oracle.
     */
    public static final GaussDBMetaImpl instance = new GaussDBMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select a.attname as column_name,t.typname as data_type, ");
        // The information_schema helper turns the type id and modifier into a character length. It
        // gives null for types that have no length, and that null becomes 0 when parsed.
        sql.append(" information_schema._pg_char_max_length(a.atttypid, a.atttypmod)::information_schema.cardinal_number as character_maximum_length, ");
        // A numeric modifier holds the precision in its high 16 bits and the scale in its low 16,
        // offset by 4. For numeric(10,2) it stores 655366, so (655366 - 4) >> 16 is 10 and the &
        // 65535 below gives 2. An unconstrained numeric has a modifier of -1, so both cases yield
        // null, which parses to 0.
        sql.append(" case when t.typname in ('numeric','decimal') and a.atttypmod > 0 then ((a.atttypmod - 4) >> 16) end as numeric_precision, ");
        sql.append(" case when t.typname in ('numeric','decimal') and a.atttypmod > 0 then ((a.atttypmod - 4) & 65535) end as numeric_scale, ");
        sql.append(" case a.attnotnull when true then 'no' else 'yes' end  as is_nullable, ");
        // adsrc holds the default expression as text; when a column has no default, the left join
        // leaves it null.
        sql.append(" d.adsrc  as column_default,a.attnum  as ordinal_position,des.description  as column_comment ");
        sql.append(" from pg_class      c ");
        sql.append(" join pg_namespace  n on n.oid = c.relnamespace ");
        sql.append(" join pg_attribute  a on a.attrelid = c.oid ");
        sql.append(" join pg_type       t on t.oid = a.atttypid  ");
        sql.append(" left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum  ");
        // A column's comment row matches on objsubid equal to its attnum; when there is none, the
        // left join gives a null comment.
        sql.append(" left join pg_description des on des.objoid = c.oid and des.objsubid = a.attnum  ");
        // attnum > 0 leaves out system columns, which have negative numbers; dropped columns keep
        // their number and are left out by attisdropped.
        sql.append(" where n.nspname = current_schema() and c.relname = ? and a.attnum > 0 and not a.attisdropped order by a.attnum ");
        String querySql = dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
        // The name is lower-cased with the English locale to match relname, because unquoted
        // identifiers are stored in lower case.
        return DB.query(dbRoute, querySql, new Object[]{table.toLowerCase(Locale.ENGLISH)}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    String column_name = rs.getString("column_name");
                    String dataType = rs.getString("data_type");
                    long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                    int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                    int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                    // the query yields lower-case 'yes'/'no'
                    boolean nullable = "YES".equalsIgnoreCase(rs.getString("is_nullable"));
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
