/*
 * Runs one dictionary query joined to the comments, binds the upper-cased table name, and maps
 * each row to a Column in column_id order.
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

/**
 * Reads the Oracle data dictionary views of the current user, USER_TAB_COLUMNS and
 * USER_COL_COMMENTS. Subclasses for Oracle-like engines may override the number parsing.
 */
public class OracleMetaImpl extends AbstractMeta {
    /**
     * Stateless shared singleton; YasDBMetaImpl reuses this class through its own instance.
     */
    public static final OracleMetaImpl instance = new OracleMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The left join keeps columns that have no comment row, giving them a null comment;
        // char_length counts characters, not bytes.
        String sql = "select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,"
                + "c.data_default,c.column_id,cc.comments from user_tab_columns c left join user_col_comments cc"
                + " on cc.table_name = c.table_name and cc.column_name = c.column_name"
                + " where c.table_name = ? order by c.column_id";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));
        // Unquoted names are stored upper case.
        return DB.query(dbRoute, sql, new Object[]{table.toUpperCase(Locale.ENGLISH)}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    Column column = new Column();
                    column.setColumnId(rs.getInt("column_id"));
                    column.setColumnName(rs.getString("column_name"));
                    column.setDataType(rs.getString("data_type"));
                    // data_default is kept as the raw text the dictionary holds, with no special
                    // case for NULL as in the MySQL reader.
                    column.setDataDefault(rs.getString("data_default"));
                    // Null numbers become 0 through the parse helpers, which subclasses may
                    // override.
                    column.setDataLength(parseLongNullAsZero(rs.getString("char_length")));
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("data_precision")));
                    column.setDataScale(parseIntNullAsZero(rs.getString("data_scale")));
                    // Oracle marks nullable columns Y; anything else counts as not nullable.
                    column.setNullable("Y".equals(rs.getString("nullable")));
                    column.setColumnComment(rs.getString("comments"));
                    columnList.add(column);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            return columnList;
        });
    }
}
