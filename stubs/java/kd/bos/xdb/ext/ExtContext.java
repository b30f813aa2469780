// Stand-in for the platform's sharding engine module (XDB): the route and connection statements
// run on, and the statements opened on it until closeStatements.
package kd.bos.xdb.ext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.DelegateConnectionHolder;
import kd.bos.xdb.exception.ExceptionUtil;

public final class ExtContext {
    private final String routeKey;
    private final Connection con;
    private final DelegateConnectionHolder holder;
    private final List<Statement> statements = new ArrayList<>();

    /**
     * The stand-in runs every statement on the one connection, so it does not keep the caller's
     * parallelExecuteContext.
     */
    public ExtContext(String routeKey, Connection con, Object parallelExecuteContext) {
        this.routeKey = routeKey;
        this.con = con;
        this.holder = null;
    }

    /**
     * The connection is taken from the holder when the first statement needs it.
     */
    public ExtContext(String routeKey, DelegateConnectionHolder holder, Object parallelExecuteContext) {
        this.routeKey = routeKey;
        this.con = null;
        this.holder = holder;
    }

    String getRouteKey() {
        return routeKey;
    }

    Connection getConnection() throws SQLException {
        return con != null ? con : holder.getConnection();
    }

    <S extends Statement> S register(S statement) {
        statements.add(statement);
        return statement;
    }

    /**
     * Every ExtXDB call is handed its context, so nothing is bound to the thread.
     */
    public ExtContextThreadCloser setupThread(boolean query) {
        return () -> { };
    }

    /**
     * Closes every statement (and so its result set); the first failure is thrown after all are
     * closed.
     */
    public void closeStatements() {
        SQLException failure = null;
        for (Statement st : statements) {
            try {
                st.close();
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        statements.clear();
        if (failure != null) {
            throw ExceptionUtil.wrap(failure);
        }
    }
}
