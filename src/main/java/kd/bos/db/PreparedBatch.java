/*
 * Callers add rows, run executeBatch as often as needed and close once; DefaultPreparedBatch
 * implements it for DBImpl.
 */
package kd.bos.db;

/**
 * A statement prepared once on a connection of its own, run with many parameter rows. Closing it
 * releases the statement and the connection.
 */
public interface PreparedBatch extends AutoCloseable {

    /**
     * Adds one row of parameters to the next executeBatch.
     */
    void addBatch(Object... params);

    /**
     * Runs the rows added since the last call and gives their update counts.
     */
    int[] executeBatch();

    /**
     * close is redeclared without a checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
