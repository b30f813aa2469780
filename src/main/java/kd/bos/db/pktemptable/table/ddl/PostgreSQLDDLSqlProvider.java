package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class PostgreSQLDDLSqlProvider extends KsqlDDLSqlProvider {

    private static final String CREATE_UNLOGGED_TABLE_SQL = "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_UNLOGGED_TABLE_WITH_PK_SQL = "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE UNLOGGED TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_SQL = NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL = NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_PK_INDEX_SQL = NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");


    @Override
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex, boolean withPk, int bigStringLength, int pkStringLength) {
        // The capacity of 4 is the most statements any path adds.
        List<String> sqlList = new ArrayList<>(4);
        String tableName = table.getName();
        // The flag is read on each call, so whether a table is UNLOGGED follows the config at the
        // moment it is created.
        if (PKTempTableConfig.isPgUseUnloggedTable()) {
            if (withPk) {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
                // The same P_ALTERPK statement is used whether or not the table is UNLOGGED, and
                // it must follow the table creation.
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_UNLOGGED_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            }
        } else {
            if (withPk) {
                sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
                sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
            } else {
                sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            }
        }
        // The FID index is optional, but the FVERSION index below is always appended last.
        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }
        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

}
