package kd.bos.db;

/**
 * Receives the statements DB runs (set with DB.setSqlLogger).
 */
public interface SqlLogger {

    /**
     * Called before a statement runs.
     */
    void logSQL(String sql, Object[] params);

    /**
     * Called with the cost line of a statement when SQL output is on (DB.setSqlOut).
     */
    void logMessage(String msg);
}
