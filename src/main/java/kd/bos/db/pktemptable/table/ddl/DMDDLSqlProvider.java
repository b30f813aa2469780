package kd.bos.db.pktemptable.table.ddl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

public class DMDDLSqlProvider extends KsqlDDLSqlProvider {

    private static final String CREATE_TABLE_SQL = "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_WITH_PK_SQL = "/*dialect*/" + NoShardingHint.genNoShardingSQL("CREATE TABLE %s(FID %s, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL)");

    private static final String CREATE_TABLE_PK_INDEX_SQL = NoShardingHint.genNoShardingSQL("EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1'");

    @Override
    public List<String> getCreateTempTableSql(InnerPKTempTable table, boolean withIndex, boolean withPk, int bigStringLength, int pkStringLength) {
        // The capacity of 4 matches the most statements that can be added: the table, its primary
        // key, the FID index and the FVERSION index.
        List<String> sqlList = new ArrayList<>(4);
        String tableName = table.getName();
        if (withPk) {
            sqlList.add(String.format(CREATE_TABLE_WITH_PK_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
            // The primary key statement comes after CREATE TABLE because the list is meant to run
            // in order, and the key needs the table to exist. The table name fills both PK_%s and
            // the table argument.
            sqlList.add(String.format(CREATE_TABLE_PK_INDEX_SQL, tableName, tableName));
        } else {
            sqlList.add(String.format(CREATE_TABLE_SQL, tableName, getFidTypeString(table.getType(), bigStringLength, pkStringLength)));
        }
        if (withIndex) {
            sqlList.add(getCreateIndexSql(tableName, "FID"));
        }
        // The FVERSION index is added whatever the flags are, so the list always holds at least
        // two statements.
        sqlList.add(getCreateIndexSql(tableName, "FVERSION"));
        return sqlList;
    }

    @Override
    protected String getFidTypeString(PKTempTableType type, int bigStringLength, int pkStringLength) {
        // A null type would throw NullPointerException at this enum switch before any case is
        // reached.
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
}
