/*
 * Wraps a reading PostgreSQL query that runs outside a transaction in an implicit transaction.
 * handleImplicitTransaction turns auto-commit off and returns an ImplicitObject, whose release
 * commits and then turns auto-commit back on. A caller must call release once for each non-null
 * handle, after the rows are read. initConnectSetImplicitOutOfTX turns auto-commit back on for a
 * connection that is outside a transaction but still has it off.
 */
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DBType;

/**
 * Implicit transactions: outside a transaction a PostgreSQL query runs with auto-commit off, which
 * the driver needs to fetch rows with a cursor instead of reading them all at once; release
 * commits it and turns auto-commit back on.
 */
public final class TXImplicitObject {

    /**
     * Turns auto-commit back on for a connection outside a transaction that had it off.
     */
    public static void initConnectSetImplicitOutOfTX(DelegateConnection con) throws SQLException {
        // Both tests are needed, because inside a transaction auto-commit is off on purpose and
        // must stay off.
        if (!con.inTX() && !con.getAutoCommit()) {
            con.__setAutoCommit(true);
        }
    }

    /**
     * Begins an implicit transaction for a PostgreSQL query outside a transaction; null when none
     * is needed.
     */
    public ImplicitObject handleImplicitTransaction(String sql, DelegateConnection con) {
        // Returns null in three cases, and the caller then has nothing to release: a transaction
        // already owns the connection, the database is not PostgreSQL, or the SQL writes to a
        // table.
        if (con.inTX() || con.getDBConfig().getDBType() != DBType.PostgreSQL
                || RWTableInfo.parseRWTableInfo(sql).isWritedSQL()) {
            return null;
        }
        try {
            con.__setAutoCommit(false);
        } catch (SQLException e) {
            // Wrapping the checked SQLException lets callers use this method without a throws
            // clause.
            throw new IllegalStateException("Begin implicit transaction failed: " + e.getMessage(), e);
        }
        return new ImplicitObject(con);
    }

    /**
     * Handle for one implicit transaction; it holds the connection whose auto-commit was turned
     * off.
     */
    public static final class ImplicitObject {
        private final DelegateConnection con;

        private ImplicitObject(DelegateConnection con) {
            this.con = con;
        }

        public void release() {
            try {
                try {
                    con.commit();
                } finally {
                    // Sits in finally so that auto-commit is restored even when the commit throws.
                    con.__setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new IllegalStateException("End implicit transaction failed: " + e.getMessage(), e);
            }
        }
    }
}
