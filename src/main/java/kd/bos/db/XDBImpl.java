/*
 * A singleton database backend that sends query, update and batch SQL through the ExtXDB extension
 * layer, which handles sharded tables. Each operation builds an ExtContext from the route key and
 * a connection, logs and audits the SQL, runs it, and turns failures into runtime exceptions
 * through rethrow. A finally block then logs cost, closes statements and closes the connection
 * when the caller asked, or when a failure happened outside a transaction. A successful query that
 * should stay open hands its cleanup to the QueryResource returned with the result. Batches may
 * switch to a PostgreSQL copy path when a high-batch context allows it. Prepared statements and
 * prepared batches go to DBImpl instead.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.bundle.Resources;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateConnectionHolder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.highbatch.DBHighBatchContext;
import kd.bos.xdb.highbatch.HighBatchResult;
import kd.bos.xdb.highbatch.pgseries.PostgreSqlHighBatch;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEventHandler;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Threads;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class XDBImpl extends BaseDB {
    /**
     * Created eagerly when the class loads, so init runs here: the config observers and the
     * event-bus thread are set up once for this instance.
     */
    private final static XDBImpl self = new XDBImpl();

    static XDBImpl getInstance() {
        return self;
    }

    private XDBImpl() {
        init();
    }

    /**
     * super.init runs before this class sets its log tag and sets up ShardingManager with
     * fetch_size.
     */
    protected void init() {
        super.init();
        this.dbLogTag = "xdb ";
        ShardingManager.get().setupXDB(fetch_size);
        SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();

        XDBConfig xconfig = XDBConfig.get();
        // The default is 300 seconds. Each new value updates both this instance's
        // queryTimeoutSeconds and XDBConfig, so the two stay in step.
        ConfigurationUtil.observeInteger("db.query.timeout", 300, value -> {
            queryTimeoutSeconds = value;
            xconfig.setQueryTimeoutSeconds(queryTimeoutSeconds);
        });
        // The default is 30 seconds. The value is pushed only into XDBConfig.
        ConfigurationUtil.observeInteger("xdb.rw.wait", 30, value -> {
            xconfig.setWaitRWseconds(value);
        });

        // Event-bus subscription runs on its own thread after a one-second sleep, so construction
        // does not wait for it. It only happens when the system property xdb.enable is true and
        // xdb.env.unittest is not.
        new Thread(Threads.wrapRunnable(() -> {
                    try {
                        Thread.sleep(1000);
                        if (!Boolean.getBoolean("xdb.env.unittest") && Boolean.getBoolean("xdb.enable")) {
                            String channel = "sharding-data-move";
                            EventBus.subscribe(channel, ShardingDataMoveCommittedEvent.class, new ShardingDataMoveCommittedEventHandler());
                            EventBus.startService(channel);

                            ShardingStrategyCacheCleaner.initEventBus();//初始化事件订阅
                        }
                    } catch (Exception e) {
                        // Any exception is thrown on the background thread, not from init, and it
                        // carries the account id for diagnosis.
                        throw new RuntimeException("XDB-EventBus started error." + "AccountID=" + RequestContextInfo.get().getAccountId(), e);
                    }
                })
        ).start();
    }

    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // Takes a fresh connection for this SQL and passes closeConn true, so the connection is
        // closed once the statement finishes.
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
    }

    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // A single parameter array becomes a one-row batch. Absent or empty params give an empty
        // list, which executeBatch runs once without parameters.
        List<Object[]> paramsList;
        if (params != null && params.length > 0) {
            paramsList = new ArrayList<>(1);
            paramsList.add(params);
        } else {
            paramsList = Collections.emptyList();
        }

        // Returns true if any count is positive. For example, counts [0, 3] give true, while [0]
        // or an empty array give false.
        int[] uc = executeBatch(dbRoute, sql, paramsList, ts);
        for (int c : uc) {
            if (c > 0) return true;
        }
        return false;
    }

    @Override
    <T> QueryResult<T> queryImpl(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, ResultSetHandler<T> rsh, boolean convertResultSet, Object... params) {
        // Implicit-transaction handling comes first. Each cleanup path below releases the returned
        // object when it is not null.
        TXImplicitObject.ImplicitObject implicitObject = con.getCtx().getImplicitObject().handleImplicitTransaction(sql, con);
        boolean rollback = false;
        QueryResource resource = null;
        try {
            // Thrown before the thread setup and the inner try, so only the outer catch wraps it.
            if (rsh instanceof ExResultSetHandler) {
                throw new UnsupportedOperationException(Resources.get("bos-dbengine", "XDBImpl_0", "不再支持该接口: ") + ExResultSetHandler.class);
            }

            ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), con, new RequestParallelExecuteContext());

            ResultSet rs = null;
            T result = null;
            long ts = System.currentTimeMillis();
            // The returned closer must be closed on every path: in the finally branches below, or
            // later by the QueryResource.
            ExtContextThreadCloser threadCloser = ctx.setupThread(true);
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    BaseDB.audit(sql);
                }

                // The hard-SQL audit runs only for statements without parameters, after the result
                // has been handled.
                if (params == null || params.length == 0) {
                    rs = ExtXDB.query(ctx, sql);
                    try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
                        if (convertResultSet) {
                            // rs is reassigned to the converted set, so later close calls act on
                            // the wrapper.
                            rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                        }
                        result = rsh.handle(rs);
                    }

                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    rs = ExtXDB.query(ctx, sql, params);
                    try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
                        if (convertResultSet) {
                            rs = QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs);
                        }
                        result = rsh.handle(rs);
                    }
                }
            } catch (Throwable e) {
                // Marks failure so the finally block can decide whether the connection is closed
                // with rollback.
                rollback = true;
                // The result set and statements are released at once. Errors while closing
                // statements are ignored so that the original error is the one rethrown.
                close(rs);
                try {
                    ctx.closeStatements();
                } catch (Throwable ign) {
                }
                throw rethrow(con, e, sql, params);
            } finally {
                // ts holds the start time taken before the query, so the logged cost covers
                // execution and result handling.
                if (BaseDB.enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, ts);
                }

                // Resources are released now if the caller asked to close, or if the query failed
                // outside a transaction. Inside a transaction a failed connection stays open for
                // the transaction to handle, and what the query set up is released. Otherwise
                // ownership passes to the returned QueryResource.
                if (close || (rollback && !TX.inTX())) {
                    if (implicitObject != null) {
                        implicitObject.release();
                    }
                    threadCloser.close();
                    BaseDB.close(rs);
                    try {
                        ctx.closeStatements();
                    } catch (Throwable ign) {
                    } finally {
                        close(con, rollback);
                    }
                } else if (rollback) {
                    // rs and the statements were closed in the catch above.
                    if (implicitObject != null) {
                        implicitObject.release();
                    }
                    threadCloser.close();
                } else {
                    // frs is an effectively final copy of rs for the lambda. The connection is
                    // passed to QueryResource separately from this cleanup action.
                    ResultSet frs = rs;
                    resource = new QueryResource(con, sql, () -> {
                        if (implicitObject != null) {
                            implicitObject.release();
                        }
                        threadCloser.close();
                        BaseDB.close(frs);
                        ctx.closeStatements();
                    });
                }
            }

            // resource is null when everything was already closed here, and the result is still
            // returned.
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            // Any Throwable, including the one built by rethrow, leaves this method as a runtime
            // exception.
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, Object... params) {
        // Binds the route key to the current thread for the whole update. The key is removed when
        // the try-with-resources ends.
        try (ThreadRouteKeyContext ign = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conn, new RequestParallelExecuteContext());
            boolean rollback = false;
            int rows = 0;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) {
                    sqlLogger.logSQL(sql, params);
                }
                if (Audit.isEnable()) {
                    BaseDB.audit(sql);
                }

                if (params == null || params.length == 0) {
                    rows = ExtXDB.update(ctx, sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    rows = ExtXDB.update(ctx, sql, params);
                }
                // Returning from the try still runs the finally block, so logging and closing
                // happen on success too.
                return rows;
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, params);
            } finally {
                if (BaseDB.enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, params, ts);
                }

                // Statements are closed before the connection. The nested finally still closes the
                // connection if closeStatements throws.
                try {
                    ctx.closeStatements();
                } finally {
                    // Inside a transaction a failed connection stays open for the transaction to
                    // roll back. Outside one it is closed with rollback.
                    if (closeConn || (rollback && !TX.inTX())) {
                        close(conn, rollback);
                    }
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, List<Object[]> paramsList) {
        try (ThreadRouteKeyContext ign = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            // A null list is rejected. An empty list means the SQL is run as a batch without
            // parameters.
            if (paramsList == null) {
                throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
            }

            ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conn, new RequestParallelExecuteContext());
            boolean rollback = false;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) {
                    // Only the SQL is logged, with an empty parameter array, not each row of the
                    // batch.
                    sqlLogger.logSQL(sql, new Object[0]);
                }
                if (Audit.isEnable()) {
                    BaseDB.audit(sql);
                }

                if (paramsList.isEmpty()) {
                    int[] ret = ExtXDB.executeBatch(ctx, sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                    return ret;
                } else {
                    // This call may clear the high-batch flag, so isHighBatch is checked only
                    // after it.
                    prepareDBHighBatchContextForSharding(ctx);
                    DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
                    if(dbHighBatchContext != null && dbHighBatchContext.getHighBatchResult().isHighBatch()){
                        // The copy path works on conn directly and does not go through ExtXDB or
                        // ctx.
                        return PostgreSqlHighBatch.instance.batchByCopyFromTb(conn, paramsList, dbHighBatchContext.getHighBatchResult());
                    }
                    // Non-high-batch rows are split by the inherited splitExecuteBatch, and each
                    // part runs through ExtXDB under the same ctx.
                    return splitExecuteBatch(paramsList, shardParamsList ->
                            ExtXDB.executeBatch(ctx, sql, shardParamsList));
                }
            } catch (Throwable e) {
                rollback = true;
                // The batch rows are passed as the params so they can appear in the rethrown
                // error.
                throw rethrow(conn, e, sql, paramsList.toArray());
            } finally {
                if (BaseDB.enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, paramsList, ts);
                }

                try {
                    ctx.closeStatements();
                } finally {
                    if (closeConn || (rollback && !TX.inTX())) {
                        close(conn, rollback);
                    }
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Narrows the high-batch path for sharded tables and leaves non-sharded tables untouched. A
     * main table disables it and appends a message. A child table needs a ShardingHintContext that
     * does not skip hints, and that context must resolve to exactly one shard index. For example,
     * indexes [2,5] append "is more than 1, indexs[2,5]" and disable the path. A single index [3]
     * names the physical table for shard 3, and the batch SQL is generated against that table.
     */
    void prepareDBHighBatchContextForSharding(ExtContext ctx) throws Exception {
        DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
        if(dbHighBatchContext != null){
            HighBatchResult highBatchResult = dbHighBatchContext.getHighBatchResult();
            if(highBatchResult.isHighBatch()){
                String table = dbHighBatchContext.getHighBatchResult().getTable();
                if(DB.isSharded(table)){
                    ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
                    if(config instanceof MainTableConfig) {
                        highBatchResult.getFailedMsg().append("Only supports children table, but the current table[")
                                .append(table).append("]").append(" is a MainTable.").append(System.lineSeparator());
                        highBatchResult.setHighBatch(false);
                    }else{
                        ShardingHintContext shardingHintContext = ShardingHintContext.get();
                        if(shardingHintContext != null && !shardingHintContext.isSkipHint()){
                            dbHighBatchContext.setUsingHint(true);
                            // The usingHint flag is set only while the shard index is resolved
                            // under ExtXDB.call with this context.
                            long [] shardingIndex = ExtXDB.call(ctx, ()-> shardingHintContext.tryShardingIndex(config));
                            dbHighBatchContext.setUsingHint(false);
                            if(shardingIndex == null || shardingIndex.length != 1){
                                String msg = (shardingIndex == null) ? "is null." : "is more than 1, indexs[" +
                                        Arrays.stream(shardingIndex).mapToObj(String::valueOf).collect(Collectors.joining(","))
                                                + "]";
                                highBatchResult.getFailedMsg().append("Only supports single children Table, but current shardingTable index ")
                                        .append(msg).append(System.lineSeparator());
                                highBatchResult.setHighBatch(false);
                            }else {
                                String physicalTable = TableName.of(highBatchResult.getTable()).getShardingTable(shardingIndex[0]);
                                PostgreSqlHighBatch.instance.generalBatchSql(highBatchResult, physicalTable);
                            }
                        }else {
                            highBatchResult.getFailedMsg().append("Only supports children table, and a valid ShardingHintContext must exist.")
                                    .append(System.lineSeparator());
                            highBatchResult.setHighBatch(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        // The holder gets a supplier for a transaction connection with the given readOnly flag. It
        // is closed by try-with-resources once the callable returns or throws.
        try (DelegateConnectionHolder conh = new DelegateConnectionHolder(() -> TX.__getConnection(dbRoute.getRouteKey(), readOnly))) {
            ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh, new RequestParallelExecuteContext());
            return ExtXDB.call(ctx, callable);
        }
    }

    @Override
    public DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        // Prepared batches are handed to DBImpl and are not routed through ExtXDB.
        return DBImpl.getInstance().prepareBatch(dbRoute, sql, ts, audit);
    }

    PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        return DBImpl.getInstance().preparedStatement(dbRoute, sql, ts, audit);
    }

    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
        // ExtXDB.extractSQLs splits the SQL into one SQLInfo per target. A SQLInfo with an empty
        // route keeps the caller's dbRoute, otherwise its own route is used.
        try (DelegateConnectionHolder conh = new DelegateConnectionHolder(() -> getConnection(dbRoute, sql, ts))) {
            List<ExtractQuery> ret = new ArrayList<>(1);
            ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh, new RequestParallelExecuteContext());
            List<SQLInfo> sis = ExtXDB.extractSQLs(ctx, sql, params);
            for (SQLInfo si : sis) {
                ret.add(new ExtractQueryImpl(StringUtils.isEmpty(si.getDbRoute()) ? dbRoute : DBRoute.of(si.getDbRoute()), si.getSql(), si.getParams(), si.getShardingTable()));
            }
            return ret;
        }
    }

    @Override
    QueryTimeout timeout(int seconds) {
        // Timeout handling is delegated entirely to ExtXDB.
        return ExtXDB.timeout(seconds);
    }
}
