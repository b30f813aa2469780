package kd.bos.db.pktemptable;

/**
 * The kind of ids a PK temp table holds in its FID column.
 */
public enum PKTempTableType {
    /**
     * Integral ids, FID BIGINT.
     */
    LONG,
    /**
     * String ids up to PKTempTableConfig.getPkStringLength().
     */
    STRING,
    /**
     * String ids up to PKTempTableConfig.getBigStringLength().
     */
    BIG_STRING
}
