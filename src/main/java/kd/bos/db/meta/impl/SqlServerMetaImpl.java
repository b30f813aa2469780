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
 * Reads INFORMATION_SCHEMA.COLUMNS of the default schema, with the column comment taken from the
 * MS_Description extended property.
 */
public class SqlServerMetaImpl extends AbstractMeta {
    public static final SqlServerMetaImpl instance = new SqlServerMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        String sql = "SELECT s.COLUMN_NAME, s.DATA_TYPE, s.CHARACTER_MAXIMUM_LENGTH, s.NUMERIC_PRECISION, s.NUMERIC_SCALE,"
                + " s.IS_NULLABLE, s.COLUMN_DEFAULT, s.ORDINAL_POSITION, CAST(ep.value AS NVARCHAR(4000)) AS COLUMN_COMMENT"
                + " FROM INFORMATION_SCHEMA.COLUMNS s LEFT JOIN sys.extended_properties ep"
                + " ON ep.class = 1 AND ep.name = 'MS_Description'"
                + " AND ep.major_id = OBJECT_ID(QUOTENAME(s.TABLE_SCHEMA) + '.' + QUOTENAME(s.TABLE_NAME))"
                + " AND ep.minor_id = COLUMNPROPERTY(ep.major_id, s.COLUMN_NAME, 'ColumnId')"
                + " WHERE s.TABLE_SCHEMA = SCHEMA_NAME() AND s.TABLE_NAME = ? ORDER BY s.ORDINAL_POSITION";
        String querySql = dialect(NoShardingHint.genNoShardingSQL(sql));
        return DB.query(dbRoute, querySql, new Object[]{table}, (ResultSet rs) -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    Column column = new Column();
                    column.setColumnId(rs.getInt("ORDINAL_POSITION"));
                    column.setColumnName(rs.getString("COLUMN_NAME"));
                    column.setDataType(rs.getString("DATA_TYPE"));
                    column.setDataDefault(rs.getString("COLUMN_DEFAULT"));
                    // -1 stands for (max) types.
                    column.setDataLength(parseLongNullAsZero(rs.getString("CHARACTER_MAXIMUM_LENGTH")));
                    column.setDataPrecision(parseIntNullAsZero(rs.getString("NUMERIC_PRECISION")));
                    column.setDataScale(parseIntNullAsZero(rs.getString("NUMERIC_SCALE")));
                    column.setNullable("YES".equals(rs.getString("IS_NULLABLE")));
                    column.setColumnComment(rs.getString("COLUMN_COMMENT"));
                    columnList.add(column);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(e);
            }
            return columnList;
        });
    }
}
