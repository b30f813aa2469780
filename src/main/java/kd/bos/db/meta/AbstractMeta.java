/*
 * Holds no state, so subclasses can share one instance across threads.
 */
package kd.bos.db.meta;

/**
 * Helpers shared by the IMeta implementations.
 */
public abstract class AbstractMeta implements IMeta {

    private static final String DIALECT_PREFIX = "/*dialect*/";

    /**
     * Marks the SQL as written in the database's own dialect, so it runs untranslated.
     */
    protected String dialect(String sql) {
        return DIALECT_PREFIX + sql;
    }

    /**
     * The readers pass catalogue numbers read as strings, null where a type has none: null gives
     * 0, "12" gives 12, and non-numeric text throws NumberFormatException.
     */
    protected int parseIntNullAsZero(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    protected long parseLongNullAsZero(String value) {
        return value == null ? 0L : Long.parseLong(value);
    }
}
