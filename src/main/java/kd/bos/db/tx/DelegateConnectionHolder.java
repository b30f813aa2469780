/*
 * Defers opening a connection until a caller first asks for it, so a scope that never runs SQL
 * takes nothing from the pool. A failed opener call leaves the field null, and the next
 * getConnection tries again.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Opens its connection on first use only, and closes it, if opened, on close.
 */
public final class DelegateConnectionHolder implements AutoCloseable {

    private final Callable<DelegateConnection> opener;
    private DelegateConnection con;

    public DelegateConnectionHolder(Callable<DelegateConnection> opener) {
        this.opener = opener;
    }

    public DelegateConnection getConnection() throws SQLException {
        if (con == null) {
            try {
                con = opener.call();
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Other checked exceptions are wrapped, so callers see only SQLException or
                // unchecked exceptions.
                throw new SQLException(e.getMessage(), e);
            }
        }
        return con;
    }

    @Override
    public void close() throws SQLException {
        if (con != null) {
            con.close();
        }
    }
}
