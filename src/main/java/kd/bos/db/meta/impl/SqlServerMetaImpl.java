/*
 * Only the catalogue query differs from MysqlMetaImpl; queryColumns and its row mapping are
 * inherited unchanged.
 */
package kd.bos.db.meta.impl;

/**
 * Reads INFORMATION_SCHEMA.COLUMNS of the default schema, with the column comment taken from the
 * MS_Description extended property; the rows are read as for MySQL.
 */
public class SqlServerMetaImpl extends MysqlMetaImpl {
    public static final SqlServerMetaImpl instance = new SqlServerMetaImpl();

    @Override
    protected String columnsSql() {
        // class 1 selects object and column properties; major_id is the table's object id built
        // from its quoted schema and name, minor_id the column id; the left join keeps undescribed
        // columns with a null comment, and the cast turns the sql_variant value into text.
        return "SELECT s.COLUMN_NAME, s.DATA_TYPE, s.CHARACTER_MAXIMUM_LENGTH, s.NUMERIC_PRECISION, s.NUMERIC_SCALE,"
                + " s.IS_NULLABLE, s.COLUMN_DEFAULT, s.ORDINAL_POSITION, CAST(ep.value AS NVARCHAR(4000)) AS COLUMN_COMMENT"
                + " FROM INFORMATION_SCHEMA.COLUMNS s LEFT JOIN sys.extended_properties ep"
                + " ON ep.class = 1 AND ep.name = 'MS_Description'"
                + " AND ep.major_id = OBJECT_ID(QUOTENAME(s.TABLE_SCHEMA) + '.' + QUOTENAME(s.TABLE_NAME))"
                + " AND ep.minor_id = COLUMNPROPERTY(ep.major_id, s.COLUMN_NAME, 'ColumnId')"
                + " WHERE s.TABLE_SCHEMA = SCHEMA_NAME() AND s.TABLE_NAME = ? ORDER BY s.ORDINAL_POSITION";
    }
}
