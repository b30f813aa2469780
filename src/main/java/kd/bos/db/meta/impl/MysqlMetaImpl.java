/*
 * queryColumns runs the catalogue query from columnsSql on the route with the table name bound and
 * maps each row to a Column; subclasses change only columnsSql and keep this row mapping.
 */
package kd.bos.db.meta.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Reads INFORMATION_SCHEMA.COLUMNS of the current schema, for MySQL and the engines that speak
 * its protocol.
 */
public class MysqlMetaImpl extends AbstractMeta {
    /**
     * Shared singleton; it holds no state, so concurrent calls do not interfere.
     */
    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    /**
     * The catalogue query, with the table name as its one parameter; it gives the columns read in
     * queryColumns.
     */
    protected String columnsSql() {
        // Overriders must keep these column labels, since the row mapping reads them by name.
        return "SELECT COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE,"
                + " IS_NULLABLE, COLUMN_DEFAULT, ORDINAL_POSITION, COLUMN_COMMENT FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    }

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The no-sharding hint wraps the query first and the dialect marker is prepended after, so
        // the marker leads the text.
        String querySql = dialect(NoShardingHint.genNoShardingSQL(columnsSql()));
        // The name is bound as given: table names are case sensitive where the server keeps them
        // so, as in the index query of BaseDB.
        return DB.query(dbRoute, querySql, new Object[]{table}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    String columnDefault = rs.getString("COLUMN_DEFAULT");
                    // MariaDB reports a column without default value as the expression NULL.
                    if ("NULL".equals(columnDefault)) {
                        columnDefault = null;
                    }
                    Column column = new Column();
                    column.setColumnId(rs.getInt("ORDINAL_POSITION"));
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                    column.setDataType(rs.getString("DATA_TYPE"));
                    column.setDataDefault(columnDefault);
                    // Lengths and precisions are null for types without them and become 0, e.g. an
                    // INT column gets length 0.
                    column.setDataLength(parseLongNullAsZero(rs.getString("CHARACTER_MAXIMUM_LENGTH")));
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("NUMERIC_PRECISION")));
                    column.setDataScale(parseIntNullAsZero(rs.getString("NUMERIC_SCALE")));
                    // Any value other than YES counts as not nullable.
                    column.setNullable("YES".equals(rs.getString("IS_NULLABLE")));
                    column.setColumnComment(rs.getString("COLUMN_COMMENT"));
                    columnList.add(column);
                }
            } catch (SQLException e) {
                // Any SQLException while reading rows leaves the callback wrapped by
                // ExceptionUtil.wrap, so the query ends with no partial list.
                throw ExceptionUtil.wrap(e);
            }
            return columnList;
        });
    }
}
