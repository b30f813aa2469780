/*
 * Base generator of temp-table DDL, returned as an ordered list of no-sharding SQL statements. The
 * order is: CREATE TABLE, then an optional primary key on FPKID through P_ALTERPK, then an
 * optional FID index, and always an FVERSION index. Subclasses replace getCreateTempTableSql and
 * getFidTypeString to change the table statement, but they reuse getCreateIndexSql. Each index
 * statement is guarded by an IF NOT EXISTS lookup in KSQL_INDEXES, so running it again does not
 * try to create the index twice. The lookup also matches on table name when
 * PKTempTableConfig.isIndexExistWithTableName() is true.
 */
package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class KsqlDDLSqlProvider {

    private static final String CREATE_TABLE_SQL = NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL = NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_PK_INDEX_SQL = NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");

    /**
     * There are four placeholders: the index suffix twice, then the table and the column. For
     * example, table T1 and column FID give index IDX_T1_FID on T1(FID).
     */
    private static final String CREATE_IDX_SQL = NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s') CREATE INDEX IDX_%s ON %s(%s)");

    /**
     * There are five placeholders: index suffix, table name, index suffix, table name, column. The
     * existence check matches only an index with this name on this table.
     */
    private static final String CREATE_IDX_SQL_WITH_TABLE_NAME = NoShardingHint.genNoShardingSQL("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_%s' AND KSQL_TABNAME = '%s') CREATE INDEX IDX_%s ON %s(%s)");

    /**
     * 获取创建临时表的SQL
     *
     * @param table            对应表对象
     * @param withIndex        是否为FID创建索引
     * @param withPk           是否包含FPKID主键列
     * @param bigStringLength  BIG_STRING类型FID长度
     * @param pkStringLength   STRING类型FID长度
     * @return 创建表SQL列表
     */
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex, boolean withPk, int bigStringLength, int pkStringLength) {
        // The capacity of 4 covers the longest result: table, primary key, FID index and FVERSION
        // index.
        List<String> sqlList = new ArrayList<>(4);
        String tableName = table.getName();
        if (withPk) {
            sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            // This statement must follow CREATE TABLE in the list because it alters the table just
            // created. For example, for table T1 it produces EXEC P_ALTERPK 'PK_T1', 'T1',
            // 'FPKID', '1'.
            sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
        } else {
            sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
        }
        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }
        // The FVERSION index is always present, whatever withIndex and withPk are set to.
        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

    /**
     * Maps the temp table type to the FID column type. For example, BIG_STRING with
     * bigStringLength 255 gives VARCHAR(255), STRING uses pkStringLength instead, and LONG ignores
     * both lengths. Any other value throws UnsupportedOperationException.
     */
    protected String getFidTypeString(PKTempTableType type, int bigStringLength, int pkStringLength) {
        switch (type) {
            case BIG_STRING:
                return "VARCHAR(" + bigStringLength + ")";
            case LONG:
                return "BIGINT";
            case STRING:
                return "VARCHAR(" + pkStringLength + ")";
            default:
                throw new UnsupportedOperationException("Unknown tempTable type:" + type);
        }
    }

    /**
     * 获取创建索引语句
     *
     * @param tableName 表名
     * @param fieldName 字段名
     */
    protected String getCreateIndexSql(String tableName, String fieldName) {
        // The index suffix joins the table and column with an underscore. For example, T1 and
        // FVERSION give T1_FVERSION, and the final index name is IDX_T1_FVERSION.
        String idxName = tableName + '_' + fieldName;
        // The config flag is read on every call, and it picks which existence-check template is
        // used.
        if (PKTempTableConfig.isIndexExistWithTableName()) {
            return String.format(CREATE_IDX_SQL_WITH_TABLE_NAME, idxName, tableName, idxName, tableName, fieldName);
        } else {
            return String.format(CREATE_IDX_SQL, idxName, idxName, tableName, fieldName);
        }

    }
}
