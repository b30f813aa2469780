/*
 * Builds one dialect CREATE TABLE for a MySQL-family temp table from a snapshot of the config. It
 * holds the FID type, the optional FPKID key, the indexes, the engine and the charset. primaryKey
 * and engine are hooks that a subclass replaces for another server.
 */
package kd.bos.db.pktemptable.table.ddl;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * MySQL variant: the whole temp table, keys included, in one dialect CREATE TABLE.
 */
public class MySQLDialectDDLSqlProvider {

    /**
     * The settings of one CREATE TABLE, taken from PKTempTableConfig when made.
     */
    public static class CreateTableOption {
        /**
         * Every field is read once when the option is made, so one CREATE uses consistent settings
         * even if the config changes meanwhile.
         */
        private final boolean withIndex = PKTempTableConfig.isTempWithIndex();
        private final boolean withPk = PKTempTableConfig.isTableCreateWithPk();
        private final int bigStringLength = PKTempTableConfig.getBigStringLength();
        private final int pkStringLength = PKTempTableConfig.getPkStringLength();
        private final boolean memoryEngine = PKTempTableConfig.isMysqlUseMemoryEngine();
        private final boolean dbDefaultCharset = PKTempTableConfig.isMysqlUseDbDefaultCharset();
        private final String charset = PKTempTableConfig.getMysqlTableCharset();
        private final String collate = PKTempTableConfig.getMysqlTableCollate();
    }

    /**
     * For example {@code CREATE TABLE TKL_1(FID BIGINT, FPKID BIGINT NOT NULL, FVERSION INT NOT NULL,
     * PRIMARY KEY (FPKID), INDEX IDX_TKL_1_FID (FID), INDEX IDX_TKL_1_FVERSION (FVERSION)) ENGINE=InnoDB}.
     */
    public String getCreateTempTableSql(InnerPKTempTable table, CreateTableOption option) {
        String name = table.getName();
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append("(FID ");
        if (table.getType() == PKTempTableType.LONG) {
            sql.append("BIGINT");
        } else {
            // STRING tables use the PK string length; every other non-LONG type uses the big
            // string length.
            int length = table.getType() == PKTempTableType.STRING ? option.pkStringLength : option.bigStringLength;
            sql.append("VARCHAR(").append(length).append(')');
        }
        // FPKID and its primary key are added together, only when withPk is set.
        if (option.withPk) {
            sql.append(", FPKID BIGINT NOT NULL");
        }
        sql.append(", FVERSION INT NOT NULL");
        if (option.withPk) {
            sql.append(", ").append(primaryKey());
        }
        // The FID index is optional, while the FVERSION index below is always created for deletes
        // by version.
        if (option.withIndex) {
            sql.append(", INDEX IDX_").append(name).append("_FID (FID)");
        }
        sql.append(", INDEX IDX_").append(name).append("_FVERSION (FVERSION))");
        sql.append(engine(option.memoryEngine));
        // Charset and collation are written only when the database default is not wanted.
        if (!option.dbDefaultCharset) {
            sql.append(" DEFAULT CHARSET=").append(option.charset).append(" COLLATE=").append(option.collate);
        }
        // The no-sharding hint wraps the statement, and the dialect marker goes in front of both.
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql.toString());
    }

    protected String primaryKey() {
        return "PRIMARY KEY (FPKID)";
    }

    protected String engine(boolean memoryEngine) {
        return memoryEngine ? " ENGINE=MEMORY" : " ENGINE=InnoDB";
    }
}
