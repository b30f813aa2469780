/*
 * Reads column metadata for a DM table by reusing the Oracle reader through inheritance, with its
 * own catalog query and number parsing. queryColumns builds the SQL, passes it through the
 * no-sharding hint and dialect steps, and runs it on the given route. It turns each row into a
 * Column in column order, using the two parse overrides for the numeric fields.
 */
package kd.bos.db.meta.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

public final class DMMetaImpl extends OracleMetaImpl {
    /**
     * Single shared instance that MetaFactory returns for DBType.DM.
     */
    public static final DMMetaImpl instance = new DMMetaImpl();


    /**
     * 将null为0
     */
    @Override
    protected int parseIntNullAsZero(String value) {
        // Parses through BigDecimal, so catalog values written with a fraction or an exponent,
        // such as "10.0" or "1E+1", still give 10; any fraction is dropped.
        return value == null ? 0 : (new BigDecimal(value).intValue());
    }

    @Override
    protected long parseLongNullAsZero(String value) {
        return value == null ? 0 : new BigDecimal(value).longValue();
    }

    //oracle方言
    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The right join keeps every column from all_tab_columns even when it has no comment row,
        // in which case comments comes back null. Both sides are limited to the current schema.
        String sql = "select c.column_name,data_type,char_length,data_precision,data_scale,nullable,data_default,column_id,co.comments" +
                " from (select cc.comments,cc.column_name from user_col_comments cc where cc.table_name=? and cc.owner = SYS_CONTEXT('USERENV','CURRENT_SCHEMA'))" +
                " co right join all_tab_columns c on c.column_name = co.column_name where c.table_name=? and c.owner = SYS_CONTEXT('USERENV','CURRENT_SCHEMA') order by column_id";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));
        // The name is upper-cased with the English locale so that a default locale such as Turkish
        // cannot change the letter i. It is bound twice, once for each placeholder.
        return DB.query(dbRoute, sql, new Object[]{table.toUpperCase(Locale.ENGLISH), table.toUpperCase(Locale.ENGLISH)}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    String column_name = rs.getString("column_name");
                    String data_type = rs.getString("data_type");
                    String data_default = rs.getString("data_default");
                    // The length is taken from char_length, which counts characters. Nulls from
                    // the catalog become 0, here and in the two lines below.
                    long data_length = parseLongNullAsZero(rs.getString("char_length"));
                    int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                    int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                    boolean nullable = "Y".equals(rs.getString("nullable"));
                    int column_id = rs.getInt("column_id");
                    String comments = rs.getString("comments");
                    Column column = new Column();
                    column.setColumnId(column_id);
                    column.setColumnName(column_name);
                    column.setDataType(data_type);
                    column.setDataLength(data_length);
                    column.setDataPrecision(data_precision);
                    column.setDataScale(data_scale);
                    column.setNullable(nullable);
                    column.setDataDefault(data_default);
                    column.setColumnComment(comments);
                    columnList.add(column);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            return columnList;
        });
    }

}
