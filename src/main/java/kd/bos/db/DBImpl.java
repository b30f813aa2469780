/*
 * Runs single statements, batches and queries for DBImpl's own connections, with each operation
 * following the same sequence. It logs the SQL, audits it, prepares the statement and runs it.
 * When there were no parameters it also runs the hard-SQL audit. Failures go through rethrow and
 * then KDExceptionKit. The statement is always released. The connection is closed when the caller
 * asked for that, or when the statement failed outside a transaction; inside a transaction it
 * stays open for that transaction. Queries that stay open, prepared statements and extracted
 * result sets hand their cleanup to a QueryResource or to a proxy whose close() releases them.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.highbatch.DBHighBatchContext;
import kd.bos.xdb.highbatch.pgseries.PostgreSqlHighBatch;

/**
 * The plain (non-sharding) implementation: each statement runs as a JDBC PreparedStatement on the
 * connection BaseDB.getConnection gives, with the query timeout and fetch size set.
 */
public final class DBImpl extends BaseDB {
    /**
     * Eagerly created singleton; the private constructor runs init() once when the class loads.
     */
    private static final DBImpl self = new DBImpl();

    public static DBImpl getInstance() {
        return self;
    }

    private DBImpl() {
        init();
    }

    @Override
    protected void init() {
        super.init();
        SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
        // 300 is passed as the default. Each value handed to the callback replaces
        // queryTimeoutSeconds, which prepare reads on every statement when no QueryTimeout is
        // current.
        ConfigurationUtil.observeInteger(query_timeout_seconds, 300, value -> queryTimeoutSeconds = value);
    }

    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // closeConn is true, so the connection taken here is closed right after this one
        // statement, with rollback set if it failed.
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
    }

    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // As in XDBImpl: one parameter row is a one-row batch; no parameters run the SQL once.
        List<Object[]> paramsList;
        if (params != null && params.length > 0) {
            paramsList = new ArrayList<>(1);
            paramsList.add(params);
        } else {
            paramsList = Collections.emptyList();
        }
        // Returns true only when some count is positive. A CREATE TABLE reports 0, and a SELECT
        // run through execute reports -1, which executeBatch clamps to 0; both give false.
        for (int c : executeBatch(dbRoute, sql, paramsList, ts)) {
            if (c > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    <T> QueryResult<T> queryImpl(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, ResultSetHandler<T> rsh, boolean convertResultSet, Object... params) {
        // The implicit transaction is released together with the result set and statement.
        TXImplicitObject.ImplicitObject implicitObject = con.getCtx().getImplicitObject().handleImplicitTransaction(sql, con);
        boolean rollback = false;
        QueryResource resource = null;
        try {
            PreparedStatement ps = null;
            ResultSet rs = null;
            T result;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                ps = prepare(con, sql, params);
                rs = ps.executeQuery();
                // The trace span covers only the result-set conversion and the handler, not the
                // executeQuery call.
                try (TraceSpan tts = Tracer.create("DB", tracer_result_handle)) {
                    if (convertResultSet) {
                        // Passing null as the meta means it is always built from this result set's
                        // metadata; convertResultSet may wrap the result set.
                        rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                    }
                    result = rsh.handle(rs);
                }
                if (Audit.isEnable() && (params == null || params.length == 0)) {
                    ForbidHardSQL.audit(sql);
                }
            } catch (Throwable e) {
                // rs and ps are closed on failure even when a transaction keeps the connection, so
                // they are never left open.
                rollback = true;
                close(rs);
                close(ps);
                // rethrow returns the throwable that is thrown here; the outer catch then passes
                // it through wrapRuntimeException.
                throw rethrow(con, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, ts);
                }
                // Released now when asked to close, or on failure outside a transaction; otherwise
                // the returned QueryResource owns the result set, statement and connection.
                if (close || (rollback && !TX.inTX())) {
                    if (implicitObject != null) {
                        implicitObject.release();
                    }
                    close(rs);
                    close(ps);
                    // The rollback flag tells close whether the statement failed.
                    close(con, rollback);
                } else {
                    ResultSet frs = rs;
                    PreparedStatement fps = ps;
                    resource = new QueryResource(con, sql, () -> {
                        if (implicitObject != null) {
                            implicitObject.release();
                        }
                        close(frs);
                        close(fps);
                    });
                }
            }
            // resource is null when everything was already released above; otherwise the caller
            // must close it.
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            // Every failure, checked ones included, leaves as a runtime exception.
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, Object... params) {
        // The route key is bound to the thread only while the statement runs; try-with-resources
        // removes it afterwards.
        try (ThreadRouteKeyContext ign = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            boolean rollback = false;
            PreparedStatement ps = null;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                ps = prepare(conn, sql, params);
                int rows = ps.executeUpdate();
                if (Audit.isEnable() && (params == null || params.length == 0)) {
                    ForbidHardSQL.audit(sql);
                }
                return rows;
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, params, ts);
                }
                // The statement is always closed. The connection is closed only when closeConn is
                // set or the update failed outside a transaction.
                close(ps);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, List<Object[]> paramsList) {
        try (ThreadRouteKeyContext ign = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            // Null is rejected. An empty list means run the SQL once without parameters.
            if (paramsList == null) {
                throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
            }
            boolean rollback = false;
            PreparedStatement ps = null;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) {
                    // A batch is logged without parameters; parameter rows appear only in the cost
                    // log and in failure messages.
                    sqlLogger.logSQL(sql, new Object[0]);
                }
                if (Audit.isEnable()) {
                    audit(sql);
                }
                if (paramsList.isEmpty()) {
                    ps = prepare(conn, sql, null);
                    ps.execute();
                    // getUpdateCount is -1 when the statement gave a result set or no count, and
                    // it is clamped to 0. A DDL statement reporting 0 gives {0}.
                    int[] ret = {Math.max(ps.getUpdateCount(), 0)};
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                    return ret;
                }
                // BaseDB.prepareDBHighBatchContext has recorded whether these rows may go through
                // COPY; if so all of them go in one call, as in XDBImpl.
                DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
                if (dbHighBatchContext != null && dbHighBatchContext.getHighBatchResult().isHighBatch()) {
                    // The rows go through COPY in one call, and its counts are returned as they
                    // are.
                    return PostgreSqlHighBatch.instance.batchByCopyFromTb(conn, paramsList, dbHighBatchContext.getHighBatchResult());
                }
                // bps is an effectively final alias the lambda can use, while ps keeps the same
                // statement so the finally block closes it.
                PreparedStatement bps = ps = prepare(conn, sql, null);
                // Each list splitExecuteBatch passes to the lambda is bound row by row on the one
                // statement and run with a single executeBatch.
                return splitExecuteBatch(paramsList, rows -> {
                    for (Object[] row : rows) {
                        setParams(bps, row);
                        bps.addBatch();
                    }
                    return bps.executeBatch();
                });
            } catch (Throwable e) {
                rollback = true;
                // Each element of the array is one parameter row.
                throw rethrow(conn, e, sql, paramsList.toArray());
            } finally {
                if (enableOutSQL) {
                    // The cost log receives the whole list of parameter rows.
                    logSQLCost(dbRoute, conn, sql, paramsList, ts);
                }
                close(ps);
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * No extension context exists without XDB: the callable simply runs.
     */
    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        return callable.call();
    }

    @Override
    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        // The connection is taken first. If preparing fails it is closed with rollback; on success
        // DefaultPreparedBatch owns it until its close().
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        try {
            if (Audit.isEnable()) {
                audit(sql);
            }
            // No SQL is logged here; DefaultPreparedBatch logs each time it runs executeBatch.
            return new DefaultPreparedBatch(this, dbRoute, con, prepare(con, sql, null), sql);
        } catch (Throwable e) {
            close(con, true);
            throw KDExceptionKit.wrapRuntimeException(rethrow(con, e, sql));
        }
    }

    /**
     * Closing the returned statement also closes its connection.
     */
    @Override
    PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        try {
            if (sqlLogger != null) {
                sqlLogger.logSQL(sql, new Object[0]);
            }
            if (Audit.isEnable()) {
                audit(sql);
            }
            PreparedStatement ps = prepare(con, sql, null);
            // onClose closes the real statement, not the proxy, so it does not recurse, and it
            // closes the connection without rollback.
            return closing(PreparedStatement.class, ps, () -> {
                close(ps);
                close(con, false);
            });
        } catch (Throwable e) {
            close(con, true);
            throw KDExceptionKit.wrapRuntimeException(rethrow(con, e, sql));
        }
    }

    /**
     * Without sharding the SQL is one query on the given route.
     */
    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        return Collections.singletonList(new ExtractQueryImpl(dbRoute, sql, params));
    }

    /**
     * Runs an extracted query and leaves it open: closing the returned result set releases its
     * statement and connection.
     */
    public ResultSet queryExtracted(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // close=false keeps the statement and result set open in a QueryResource. The identity
        // handler returns the raw, unconverted result set.
        QueryResult<ResultSet> ret = query(dbRoute, getConnection(dbRoute, sql, ts), false, sql, rs -> rs, false, params);
        QueryResource resource = ret.getResource();
        // Closing the proxy also releases any implicit transaction, through the closer built in
        // queryImpl.
        return closing(ResultSet.class, ret.getResult(), resource::closeWithConnection);
    }

    @Override
    QueryTimeout timeout(int seconds) {
        return QueryTimeout.create(seconds);
    }

    private PreparedStatement prepare(DelegateConnection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // A timeout set for the current thread wins. When none is set, queryTimeoutSeconds is
        // used, which is 300 while the configuration gives no value.
        Integer seconds = QueryTimeout.getCurrentSeconds();
        ps.setQueryTimeout(seconds != null ? seconds : queryTimeoutSeconds);
        ps.setFetchSize(fetch_size);
        setParams(ps, params);
        return ps;
    }

    static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1: params[0] binds to index 1, params[1] to
                // index 2.
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    /**
     * A proxy of the JDBC object whose close() runs onClose instead.
     */
    @SuppressWarnings("unchecked")
    private static <T> T closing(Class<T> type, T target, Runnable onClose) {
        return (T) Proxy.newProxyInstance(DBImpl.class.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Only the no-argument close() is intercepted; every other call, close(int) or
            // isClosed() for example, reaches the target.
            if ("close".equals(m.getName()) && m.getParameterCount() == 0) {
                onClose.run();
                return null;
            }
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The reflection wrapper is removed, so callers see the SQLException the driver
                // threw.
                throw e.getCause();
            }
        });
    }
}
