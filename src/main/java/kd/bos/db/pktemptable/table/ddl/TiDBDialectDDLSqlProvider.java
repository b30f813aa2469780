/*
 * Changes only the key and table options of the MySQL statement; the columns and indexes stay the
 * same.
 */
package kd.bos.db.pktemptable.table.ddl;

/**
 * TiDB variant: no storage engine, and a non-clustered key with scattered row ids, so that the
 * rows of one use do not all land on one region. Both are TiDB comments that MySQL skips.
 */
public class TiDBDialectDDLSqlProvider extends MySQLDialectDDLSqlProvider {

    @Override
    protected String primaryKey() {
        return "PRIMARY KEY (FPKID) /*T![clustered_index] NONCLUSTERED */";
    }

    @Override
    protected String engine(boolean memoryEngine) {
        // The memory-engine setting is ignored here.
        return " /*T! SHARD_ROW_ID_BITS=4 */";
    }
}
