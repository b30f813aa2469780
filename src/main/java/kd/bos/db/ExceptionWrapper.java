/*
 * A builder collects the failure, the connection, the SQL, the parameters and the flags that
 * decide how much detail goes out. build looks for the first SQLException in the cause chain. It
 * always makes a KDException to log, whose detail follows the log flags. The throwable to throw
 * depends on ShowExceptionMode, unless no SQLException was found, in which case the original
 * failure is thrown. The connection detail differs between the two: errorLogWithConnection
 * controls the logged one, throwWithConnectionLifeCycle the thrown one.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.util.Arrays;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Builds, from a failure of a statement, the throwable to log and the one to throw. A failure with
 * no SQLException in its cause chain (for example one thrown by a ResultSetHandler) is thrown as it
 * is; a database error is thrown as a KDException with the code BosErrorCode.sQL.
 */
final class ExceptionWrapper {

    /**
     * How much a thrown database error tells: DEBUG the driver message, the SQL and its parameters;
     * SAFE the driver message only; STRICT only the SQL state and vendor code, without the cause.
     */
    enum ShowExceptionMode {
        STRICT, SAFE, DEBUG
    }

    /**
     * Always a KDException that wraps the original failure.
     */
    private final Throwable logCause;
    /**
     * Either the original failure itself, when no SQLException was found, or a KDException built
     * for the chosen mode.
     */
    private final Throwable rethrowCause;

    private ExceptionWrapper(Throwable logCause, Throwable rethrowCause) {
        this.logCause = logCause;
        this.rethrowCause = rethrowCause;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    Throwable getLogCause() {
        return logCause;
    }

    Throwable getRethrowCause() {
        return rethrowCause;
    }

    static final class Builder {
        private Throwable cause;
        private DelegateConnection conn;
        private String sql;
        private Object[] params;
        private boolean errorLogWithConnection;
        /**
         * Used only in DEBUG and SAFE; STRICT never names the connection.
         */
        private boolean throwWithConnectionLifeCycle;
        private boolean logWithSql;
        private boolean logWithParameter;
        /**
         * Left at STRICT unless set, which is the form that shows the least.
         */
        private ShowExceptionMode showExceptionMode = ShowExceptionMode.STRICT;

        Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        Builder setConn(DelegateConnection conn) {
            this.conn = conn;
            return this;
        }

        Builder setSql(String sql) {
            this.sql = sql;
            return this;
        }

        Builder setParams(Object[] params) {
            this.params = params;
            return this;
        }

        Builder setErrorLogWithConnection(boolean errorLogWithConnection) {
            this.errorLogWithConnection = errorLogWithConnection;
            return this;
        }

        Builder setThrowWithConnectionLifeCycle(boolean throwWithConnectionLifeCycle) {
            this.throwWithConnectionLifeCycle = throwWithConnectionLifeCycle;
            return this;
        }

        Builder setLogWithSql(boolean logWithSql) {
            this.logWithSql = logWithSql;
            return this;
        }

        Builder setLogWithParameter(boolean logWithParameter) {
            this.logWithParameter = logWithParameter;
            return this;
        }

        Builder setShowExceptionMode(ShowExceptionMode showExceptionMode) {
            this.showExceptionMode = showExceptionMode;
            return this;
        }

        ExceptionWrapper build() {
            SQLException se = null;
            // The walk stops at the first SQLException. For a RuntimeException wrapping an
            // SQLException that wraps an IOException, the middle one is chosen. build needs a
            // non-null cause, because its message is read below.
            for (Throwable t = cause; t != null && se == null; t = t.getCause()) {
                if (t instanceof SQLException) {
                    se = (SQLException) t;
                }
            }
            // String.valueOf turns a null message into the text "null".
            String error = se == null ? String.valueOf(cause.getMessage()) : se.getMessage();
            Throwable logCause = new KDException(cause, BosErrorCode.sQL,
                    detail(error, logWithSql, logWithParameter, errorLogWithConnection));
            if (se == null) {
                return new ExceptionWrapper(logCause, cause);
            }
            Throwable rethrowCause;
            if (showExceptionMode == ShowExceptionMode.DEBUG) {
                rethrowCause = new KDException(cause, BosErrorCode.sQL,
                        detail(error, true, true, throwWithConnectionLifeCycle));
            } else if (showExceptionMode == ShowExceptionMode.SAFE) {
                rethrowCause = new KDException(cause, BosErrorCode.sQL,
                        detail(error, false, false, throwWithConnectionLifeCycle));
            } else {
                // No cause is attached, so neither the driver message nor the SQL reaches the
                // caller; the text has the form "SQLState=<state>, errorCode=<code>".
                rethrowCause = new KDException(BosErrorCode.sQL,
                        "SQLState=" + se.getSQLState() + ", errorCode=" + se.getErrorCode());
            }
            return new ExceptionWrapper(logCause, rethrowCause);
        }

        private String detail(String error, boolean withSql, boolean withParams, boolean withConn) {
            StringBuilder s = new StringBuilder(error);
            if (withSql) {
                s.append(", sql: ").append(sql);
            }
            // Parameters are appended only when there are some. deepToString also prints batch
            // rows, for example [[1, one], [2, two]].
            if (withParams && params != null && params.length > 0) {
                s.append(", params: ").append(Arrays.deepToString(params));
            }
            if (withConn && conn != null) {
                // Produces, for example, ", connection: con7@pg (in transaction)".
                s.append(", connection: con").append(conn.id()).append('@').append(conn.getRouteKey())
                        .append(conn.inTX() ? " (in transaction)" : "");
            }
            return s.toString();
        }
    }
}
