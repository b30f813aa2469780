/*
 * Abstract database access base that turns a route and SQL text into a connection, runs queries
 * and batch writes through subclass hooks, and holds the shared logging, error-rethrow and
 * metadata-lookup helpers. Connections come from getConnection. It parses the SQL to pick a route
 * key and a read or write mode, registers writes on the transaction and sets the schema context.
 * query then wraps the subclass queryImpl with hint and read-only contexts. Results that stay
 * open, such as DataSet, close their statement and connection only when the caller closes them.
 * Two thread-local flags and static caches of DB configs and JDBC type codes are shared across
 * instances, while most logging switches are instance fields refreshed by the configuration
 * observers registered in init.
 */
package kd.bos.db;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.api.Probe;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.bundle.Resources;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.adaptation.DatabaseAdaptationFactory;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.adaptation.PrimaryKeyInfoQuery;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.highbatch.HighBatchProcessing;
import kd.bos.db.meta.MetaFactory;
import kd.bos.db.queryanalyzer.QueryAnalyzerSQL;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.ksql.CONSTANT;
import kd.bos.ksql.schema.KSQLSchemaContext;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.LRUCacheMap;
import kd.bos.util.ThreadLocals;
import kd.bos.util.dbhint.DBHintContext;
import kd.bos.util.hint.SQLHintContext;
import kd.bos.util.hint.SQLHintUtils;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.highbatch.DBHighBatchContext;
import kd.bos.xdb.highbatch.HighBatchConfig;
import kd.bos.xdb.highbatch.HighBatchResult;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Subclasses supply statement execution, batching, timeouts and extract queries; this class
 * decides which connection to use and how results, errors and SQL cost logs are handled around
 * them.
 */
abstract class BaseDB {

    /**
     * Fallback target for SQL cost messages when no sqlLogger is set, and the target for error
     * logs in rethrow and the high-batch analysis.
     */
    protected final static Log log = LogFactory.getLog("DB");
    protected static final String tracer_con = "con";
    protected static final String tracer_getconnection = "getconnection";
    protected static final String tracer_result_handle = "result_handle";
    private static final String SQL_HINT_TEMPLATE = "/*+%s*/";
    private static final String DIALECT_PREFIX = "/*dialect*/";
    /**
     * Used to strip each leading dialect prefix in getSqlWithAlgoKey.
     */
    private static final int DIALECT_PREFIX_LENGTH = DIALECT_PREFIX.length();
    /**
     * Read with Boolean.getBoolean, so algo key hints are added only when this JVM system property
     * is "true", in any letter case.
     */
    private static final String SQL_WITH_ALGO_KEY = "db.sql.withAlgoKey";
    /**
     * Audit key under which getConnection records how many tables each SQL touches.
     */
    private static final String audit_sql_table_count = "sql,sql_table_count";

    /**
     * Per-thread switch that starts as true; after setAccessible(false) on a thread,
     * checkAccessible rejects every SQL from that thread until it is set back.
     */
    private static final ThreadLocal<AtomicBoolean> thAccessible = ThreadLocals.create(() -> new AtomicBoolean(true));
    /**
     * Per-thread flag raised by queryAlone; while it is true, getConnection asks TX for an alone
     * connection instead of the normal one.
     */
    private static final ThreadLocal<AtomicBoolean> thQueryAlone = ThreadLocals.create(() -> new AtomicBoolean(false));

    /**
     * Static, so one logger serves all instances; when set, logSQLCost writes here instead of
     * log.info.
     */
    protected static SqlLogger sqlLogger;

    /**
     * Prefix placed in front of the header of each SQL cost message.
     */
    protected String dbLogTag = "";

    protected final static int fetch_size = 5000;

    protected final static String query_timeout_seconds = "db.query.timeout";

    protected int queryTimeoutSeconds = 300;

    /**
     * Static, so a change through init's observer or setSqlOut on any instance applies to all of
     * them.
     */
    protected static boolean enableOutSQL = false;

    /**
     * Passed to ExceptionWrapper in rethrow to decide whether connection details go into the error
     * log.
     */
    protected boolean errorLogWithConnection = false;
    private boolean logWithSql = true;
    private boolean logWithParameter = false;
    /**
     * Longest text kept per parameter in toParameterString; longer values are cut and end with
     * "...".
     */
    private int logParameterMaxLength = 1000;
    private boolean throwWithConnectionLifeCycle = false;


    /**
     * Default for whether rethrow logs the error; a DBLogOption found for the current call
     * overrides it.
     */
    private boolean sqlLogError = true;

    /**
     * When true, getConnection refuses a write SQL inside a transaction already marked
     * rollback-only.
     */
    private boolean checkRollbackedWrite = false;
    /**
     * 是否返回达梦数据库的jdbc datatype, 默认false
     */
    private boolean getDMJDBCDataTypes = false;

    /**
     * Chunk size used by splitExecuteBatch; values from configuration are clamped by init into
     * 500..10000.
     */
    private int batchExecuteSplitSize = 5000;

    /**
     * Controls how ExceptionWrapper exposes errors; stays STRICT until init's observer sets it.
     */
    private ExceptionWrapper.ShowExceptionMode showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;

    /**
     * Keyed by "tenantId#accountId#routeKey"; getDBConfig only adds entries and caches only
     * non-null configs.
     */
    private static final Map<String, DBConfig> dbConfigCache = new ConcurrentHashMap<>();

    /**
     * Per DB type, maps upper-cased type names to java.sql.Types codes; filled lazily by
     * getJDBCDataTypes.
     */
    private static final Map<DBType, Map<String, Integer>> allDataTypeMap = new ConcurrentHashMap<>(1);

    /**
     * Timestamp format used in the cost detail line of SQL logs.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Requires at least one character and none of . ' " ; / \ *, so "T_BD_MATERIAL" passes while
     * "a.b", "x'y" and the empty string fail.
     */
    private static final Pattern qualifiedNamePattern = Pattern.compile("^[^.'\";/\\\\*]+[^.'\";/\\\\*]*$");

    /**
     * Registers observers that pass each field's current value as the default and write back new
     * values when the configuration changes; the fields keep their initial values until this runs.
     */
    protected void init() {
        ConfigurationUtil.observeBoolean("db.dm.getJDBCDataTypes", getDMJDBCDataTypes, v -> getDMJDBCDataTypes = v);
        ConfigurationUtil.observeBoolean("db.checkRollbackedWrite", checkRollbackedWrite, v -> checkRollbackedWrite = v);
        ConfigurationUtil.observeBoolean("db.sql.out", enableOutSQL, v -> enableOutSQL = v);
        ConfigurationUtil.observeBoolean("db.sql.logError", sqlLogError, v -> sqlLogError = v);
        ConfigurationUtil.observeBoolean("db.sql.out.withSql", logWithSql, v -> logWithSql = v);
        ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter, v -> logWithParameter = v);
        ConfigurationUtil.observeInteger("db.sql.out.parameterMaxLength", logParameterMaxLength,
                v -> logParameterMaxLength = v);
        ConfigurationUtil.observeBoolean("db.error.log.withconnection", errorLogWithConnection,
                                         v -> errorLogWithConnection = v);
        ConfigurationUtil.observeBoolean("db.error.throw.withConnectionLifeCycle", throwWithConnectionLifeCycle,
                                         v -> throwWithConnectionLifeCycle = v);
        // Out-of-range values are clamped with a warning, e.g. 20000 becomes 10000 and 100 becomes
        // 500.
        ConfigurationUtil.observeInteger("db.batchExecuteSplitSize", batchExecuteSplitSize, v -> {
            if (v > 10000) {
                v = 10000;
                log.warn("db.batchExecuteSplitSize value is greater than 10000, will be reset to 10000.");
            }
            if (v < 500) {
                v = 500;
                log.warn("db.batchExecuteSplitSize value is less than 500, will be reset to 500.");
            }
            batchExecuteSplitSize = v;
        });

        // The default passed here is "debug"; null maps to STRICT, the words safe, strict and
        // debug match after trimming and ignoring case, and any other text maps to DEBUG.
        ConfigurationUtil.observeString("db.error.throw.showExceptionMode", "debug", v -> {
            if (v == null) {
                this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
            } else if ("safe".equalsIgnoreCase(v.trim())) {
                this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.SAFE;
            } else if ("strict".equalsIgnoreCase(v.trim())) {
                this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
            } else if ("debug".equalsIgnoreCase(v.trim())) {
                this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
            } else {
                this.showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
            }
        });

    }

    <T> T queryAlone(Callable<T> query) {
        // When the thread is already inside queryAlone, the callable runs as is, so only the
        // outermost call clears the flag; otherwise the flag is raised for the call and reset in
        // finally even when it fails. Any throwable, checked or not, is rethrown as a runtime
        // exception.
        try {
            if (thQueryAlone.get().get()) {
                return query.call();
            }
            try {
                thQueryAlone.get().set(true);
                return query.call();
            } finally {
                thQueryAlone.get().set(false);
            }
        } catch (Throwable e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    /**
     * Subclasses build the QueryTimeout that applies the given number of seconds.
     */
    abstract QueryTimeout timeout(int timeoutSeconds);

    /**
     * Runs the subclass queryImpl inside a route-key context that is closed on exit, and inside a
     * read-only SQL hint when the connection's config is read-only. A thread's DB hint is marked
     * effective only for SQL that touches its hint table, and is reset in finally so it never
     * leaks to the next statement.
     */
    final <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, ResultSetHandler<T> rsh, boolean convertResultSet, Object... params) {
        DBHintContext dbHintContext = DBHintContext.get();
        try (ThreadRouteKeyContext context = ThreadRouteKeyContext.create(dbRoute.getRouteKey())) {
            if (dbHintContext != null) {
                RWTableInfo si = RWTableInfo.parseRWTableInfo(sql);
                // The hint table is lower-cased before the lookup, e.g. hint table T_A counts only
                // if the parsed table set contains t_a.
                dbHintContext.setEffective(si.getAllTables().contains(dbHintContext.getHintTable().toLowerCase()));
            }
            if (con.getDBConfig().isReadOnly()) {
                try (SQLHintContext dbReadOnlyHint = SQLHintContext.createDBReadOnlyHint()) {
                    return queryImpl(dbRoute, con, close, sql, rsh, convertResultSet, params);
                }
            } else {
                return queryImpl(dbRoute, con, close, sql, rsh, convertResultSet, params);
            }
        } finally {
            if (dbHintContext != null) {
                dbHintContext.setEffective(false);
            }
        }

    }

    /**
     * close says whether the subclass must close the connection after the handler runs;
     * queryDataSet passes false and closes through the returned resource instead.
     */
    abstract <T> QueryResult<T> queryImpl(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, ResultSetHandler<T> rsh, boolean convertResultSet, Object... params);

    abstract int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

    abstract int update(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, Object... params);

    abstract boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
        // The connection is picked by parsing the SQL, and the delegate passes close as true, so
        // it is released after the batch.
        return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), sql, paramsList);
    }

    int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, String sql, List<Object[]> paramsList) {
        // High-batch analysis runs first so the batch execution can read its result from the
        // thread's DBHighBatchContext.
        prepareDBHighBatchContext(dbRoute, sql, paramsList);
        return executeBatch(dbRoute, conn, true, sql, paramsList);
    }

    /**
     * Does nothing without a DBHighBatchContext on the thread. Only PostgreSQL with more rows than
     * the current threshold gets analyzed; every other case records a failure reason and marks the
     * result as not high-batch. Any throwable is logged and recorded, not propagated, and the
     * result is always stored on the context.
     */
    void prepareDBHighBatchContext(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
        if (dbHighBatchContext != null) {
            HighBatchResult highBatchResult = new HighBatchResult();

            try {
                // Held true during analysis, so logSQLCost leaves out the context text for
                // metadata queries run here; the finally block resets it.
                dbHighBatchContext.setUsingHint(true);

                DBType dbType = DB.getDBType(dbRoute);
                if (dbType == DBType.PostgreSQL) {
                    // The check is strictly greater, e.g. with a threshold of 1000 a list of 1000
                    // rows records "less than the threshold[1000]".
                    if (paramsList.size() > HighBatchConfig.getCurrentContextBatchSize()) {
                        HighBatchProcessing highBatchProcessing = new HighBatchProcessing(sql, paramsList);
                        highBatchProcessing.complianceCheck(highBatchResult);

                        if (highBatchResult.isHighBatch()) {
                            String tableName = highBatchResult.getTable();

                            // Column metadata is read under a requires-new transaction handle,
                            // apart from the caller's transaction, and a sharded table is first
                            // mapped to its original snapshot table.
                            try (TXHandle ignore = TX.requiresNew("DBHighBatchContext getField")) {
                                tableName = getOriginalsnapTableNameIfShardingTable(tableName);
                                List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
                                highBatchProcessing.columnDefinitionCheck(columns, highBatchResult);
                                highBatchProcessing.generalBatchSqlInfo(highBatchResult, dbHighBatchContext.getIndexFields());
                            }
                        }
                    } else {
                        highBatchResult.getFailedMsg().append("less than the threshold[")
                                .append(HighBatchConfig.getCurrentContextBatchSize())
                                .append("]").append(System.lineSeparator());
                        highBatchResult.setHighBatch(false);
                    }

                } else {
                    highBatchResult.getFailedMsg().append("Unsupported dbType[").append(dbType.name()).append("]")
                            .append(System.lineSeparator());
                    highBatchResult.setHighBatch(false);
                }

            } catch (Throwable e) {
                String msg = "DB high-performance batch processing error:" + e.getMessage();
                highBatchResult.getFailedMsg().append(msg).append(System.lineSeparator());
                highBatchResult.setHighBatch(false);

                log.error(msg, e);
            } finally {
                dbHighBatchContext.setUsingHint(false);
            }

            dbHighBatchContext.setHighBatchResult(highBatchResult);
        }
    }

    abstract int[] executeBatch(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, List<Object[]> paramsList);

    abstract DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit);

    abstract PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit);

    abstract <T> T callWithExtContext(final DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception;

    abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException;

    /**
     * Returns false for a null, empty or rejected name without any query. TiDB names are
     * upper-cased first. The original snapshot name is checked, then the prototype name only if
     * the first finds no row; for a non-sharded table both names are the same, so the same query
     * can run twice.
     */
    boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return false;
        }
        if (getDBType(dbRoute) == DBType.TiDB) {
            tableName = tableName.toUpperCase(Locale.ENGLISH);
        }
        // 分片表时，原始快照表或原型表任一存在即视为表存在
        String oriTableName = getOriginalsnapTableNameIfShardingTable(tableName);
        String protoTableName = getProtoTableNameIfShardingTable(tableName);

        // The name goes straight into the SQL literal, which is why it must first pass
        // isValidQualifiedName, whose pattern rejects quotes.
        String oriTableSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + oriTableName + '\'';
        String protoTableSql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + protoTableName + '\'';
        // ResultSet::next as the handler yields true exactly when at least one row comes back.
        return query(dbRoute, oriTableSql, null, ResultSet::next, ts)
               || query(dbRoute, protoTableSql, null, ResultSet::next, ts);
    }

    /**
     * Lists tables from "show tables", skipping null names and names that start with temp_ or tmp_
     * in any letter case, e.g. TMP_ORDER is skipped and T_ORDER kept.
     */
    List<String> getTables(DBRoute dbRoute, TraceSpan ts) {
        String sql = "show tables";
        return query(dbRoute, sql, null, rs -> {
            final List<String> result = new LinkedList<>();
            while (rs.next()) {
                final String tableName = rs.getString(1);
                if (tableName == null) {
                    continue;
                }
                final String tableNameLowerCase = tableName.toLowerCase();
                if (tableNameLowerCase.startsWith("temp_") || tableNameLowerCase.startsWith("tmp_")) {
                    continue;
                }
                result.add(tableName);
            }
            return new ArrayList<>(result);
        }, ts);

    }

    /**
     * Same lookup as exitsTable but with the name exactly as given: no sharding mapping, no TiDB
     * upper-casing, and no prototype fallback.
     */
    boolean exitsTableForManger(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return false;
        }
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + tableName + '\'';
        return query(dbRoute, sql, null, ResultSet::next, ts);
    }

    /**
     * 根据表名和索引名判断索引是否存在。
     * 当索引对应的表为分片表时，按原始快照表判断。
     */
    boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
        // Both names are validated because both are concatenated into the SQL below.
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return false;
        }
        if (indexName == null || indexName.isEmpty() || !this.isValidQualifiedName(indexName)) {
            return false;
        }
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        String sql = "SELECT 1 FROM KSQL_INDEXES " +
                     " WHERE KSQL_TABNAME='" + tableName + "' and KSQL_INDNAME='" + indexName + '\'';
        return query(dbRoute, sql, null, ResultSet::next, ts);
    }

    boolean isUseTheSameDatabase(String... dbRoutes) {
        // 单个数据路由或未传路由信息,默认返回true
        if (dbRoutes == null || dbRoutes.length < 2) {
            return true;
        }
        // One connection per route is borrowed and closed by try-with-resources just to read its
        // sharing id; repeated routes collapse in the set.
        Set<String> ids = new HashSet<>();
        for (String dbRoute : dbRoutes) {
            try (DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute, false)) {
                ids.add(con.getDBConfig().getSharingId());
            } catch (SQLException e) {
                throw SecureExceptionUtil.wrapSQLException(e);
            }
        }
        // Example: routes a, b and c with sharing ids X, X and Y give the set {X, Y}, so the
        // result is false.
        return ids.size() < 2;
    }

    <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
        // Uses close=true and convertResultSet=true; the handler has consumed the result set by
        // the time query returns, so any resource still held is closed at once.
        QueryResult<T> ret = query(dbRoute, getConnection(dbRoute, sql, ts), true, sql, rh, true, params);
        if (ret.getResource() != null) {
            // 没有数据集需要遍历，直接关闭
            ret.getResource().closeWithConnection();
        }
        return ret.getResult();
    }

    /**
     * The connection stays open after query returns because close is false and the handler builds
     * the DataSet over the live result set; it is released only when the caller closes the
     * DataSet.
     */
    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        // The algo key hint is added after getConnection, so routing and read/write parsing see
        // the SQL without it.
        sql = getSqlWithAlgoKey(algoKey, sql);
        QueryResult<DataSet> ret = query(dbRoute, con, false, sql, rs -> {
            // Query metadata is built or fixed from the live result set and the DB type, and the
            // converted result set is what feeds the DataSet.
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            rs = qm.convertResultSet(rs);
            return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
        }, false, params);
        final DataSet ds = ret.getResult();
        ds.addListener(new DataSet.Listener() {
            @Override
            public void afterClosed() {
                if (ret.getResource() != null) {
                    // DataSet的数据遍历完后，才能关闭结果集、Statement、连接
                    ret.getResource().closeWithConnection();
                }
            }
        });
        return ds;
    }

    /**
     * When the PeekingDataSet reports no remaining DataSet, there is nothing left to stream and
     * the resources close now; otherwise closing waits for the remaining DataSet to be closed.
     */
    PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int fetchSize, QueryMeta queryMeta, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        sql = getSqlWithAlgoKey(algoKey, sql);
        QueryResult<PeekingDataSet> ret = query(dbRoute, con, false, sql, rs -> {
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            rs = qm.convertResultSet(rs);
            return new PeekingDataSet(algoKey, rs, qm.getRowMeta(), fetchSize);
        }, false, params);
        PeekingDataSet ds = ret.getResult();
        if (ds.getRemaining() != null) {
            ds.getRemaining().addListener(new DataSet.Listener() {
                @Override
                public void afterClosed() {
                    if (ret.getResource() != null) {
                        // DataSet的数据遍历完后，才能关闭结果集、Statement、连接
                        ret.getResource().closeWithConnection();
                    }
                }
            });
        } else if (ret.getResource() != null) {
            // 没有剩余数据集需要遍历，直接关闭
            ret.getResource().closeWithConnection();
        }
        return ds;
    }

    private String getSqlWithAlgoKey(String algoKey, String sql) {
        if (!Boolean.getBoolean(SQL_WITH_ALGO_KEY)) {
            return sql;
        }
        if (null == algoKey || "".equals(algoKey.trim())) {
            log.warn("AlgoKey is null or empty.", new Throwable("AlgoKey_Empty_Stack"));
            return sql;
        }
        if (algoKey.length() > 128) {
            // 该字段为hint提示，此处对长度做限制
            log.warn("AlgoKey is too long:{} .", algoKey);
            return sql;
        }
        // 对algoKey进行过滤，去除特殊字符
        algoKey = algoKeyFilter(algoKey);
        // 这里做个拼接处理,避免与dialect的兼容错误
        boolean isDialect = false;
        sql = sql.trim();
        if (sql.startsWith(DIALECT_PREFIX)) {
            isDialect = true;
            sql = sql.substring(DIALECT_PREFIX_LENGTH);
            // 循环去除sql前面所有的’/*dialect*/‘
            while (sql.startsWith(DIALECT_PREFIX)) {
                sql = sql.substring(DIALECT_PREFIX_LENGTH);
            }
        }
        if (isDialect) {
            // /*dialect*//*+algokey*/sql
            sql = DIALECT_PREFIX + String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
        } else {
            // /*+algokey*/sql
            sql = String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
        }
        return sql;
    }

    /**
     * Keeps only ASCII letters, digits and the characters _ . $ from the key's bytes in the
     * default charset; bytes of non-ASCII characters fall outside those ranges and are dropped.
     * The buffer is sized to the input and cut to the kept length.
     */
    private String algoKeyFilter(String algoKey) {
        byte[] bytes = algoKey.getBytes();
        byte[] result = new byte[bytes.length];

        int length = 0;
        for (byte b : bytes) {
            boolean allow = (b >= 'a' && b <= 'z')
                    || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9');
            allow |= b == '_';
            allow |= b == '.';
            allow |= b == '$';
            if (allow) {
                result[length] = b;
                length++;
            }
        }
        return new String(Arrays.copyOf(result, length));
    }

    /**
     * Affects only the calling thread; checkAccessible reads the same thread-local.
     */
    void setAccessible(boolean accessible) {
        thAccessible.get().set(accessible);
    }

    /**
     * Runs at the start of every getConnection through checkThreadContext; the message names the
     * thread and the SQL.
     */
    void checkAccessible(String sql) {
        if (!thAccessible.get().get()) {
            throw new IllegalArgumentException(
                    Resources.get("bos-dbengine", "AbstractDBImpl_0",
                            "[%1$s]线程, DB已被设置为不可使用: %2$s",
                            new Object[]{Thread.currentThread(), sql}));
        }
    }

    /**
     * Also writes the "db.sql.out" system property, and because the field is static the switch
     * applies to every instance.
     */
    void setSqlOut(boolean sqlOut) {
        System.setProperty("db.sql.out", String.valueOf(sqlOut));
        this.enableOutSQL = sqlOut;
    }

    boolean isSqlOut() {
        return this.enableOutSQL;
    }

    boolean isErrorLogWithConnection() {
        return errorLogWithConnection;
    }

    public boolean isThrowWithConnectionLifeCycle() {
        return throwWithConnectionLifeCycle;
    }

    /**
     * Forwards the same logger to XDBLog so both layers write SQL logs to one place.
     */
    static void setSqlLogger(SqlLogger sqlLogger) {
        BaseDB.sqlLogger = sqlLogger;
        XDBLog.setSqlLogger(sqlLogger);
    }

    /**
     * Steps run in this order: thread checks, probe, recording the SQL in DBStat, choosing the
     * route key, the table-count audit, getting the connection, implicit setup outside a
     * transaction, write or read bookkeeping, schema context, then tracing. Any exception,
     * including the checks' own, is rethrown wrapped as a runtime exception.
     */
    protected DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan ts) {
        try (TraceSpan tts = Tracer.create("DB", tracer_getconnection)) {
            checkThreadContext(sql);
            Probe.touch("db");
            DBStat dbStat = DBStat.get();
            if (dbStat != null) {
                dbStat.getSQLList().add(sql);
            }
            try {
                if (dbRoute == null) {
                    throw new IllegalArgumentException(
                            Resources.get("bos-dbengine", "AbstractDBImpl_1",
                                    "dbRoute不能为null, sql=") + sql);
                }
                // With an empty table route key the route's own key is used; otherwise the main
                // table's route key wins, falling back to the route key when the SQL has no main
                // table.
                String routeKey;
                RWTableInfo si = RWTableInfo.parseRWTableInfo(sql);
                if (dbRoute.hasEmptyTableRouteKey()) {
                    routeKey = dbRoute.getRouteKey();
                } else if (si.getMainTable() != null) {
                    routeKey = dbRoute.getTableRouteKey(si.getMainTable());
                } else {
                    routeKey = dbRoute.getRouteKey();
                }
                DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
                String[] tableNames = si.getAllTables().toArray(new String[si.getAllTables().size()]);

                if (Audit.isEnable() && Audit.isEnable(audit_sql_table_count)) {
                    Audit.auditDirect(audit_sql_table_count, tableNames.length, 0L, 0L, sql);
                }
                DelegateConnection con;
                // The read-only flag passed to TX is the opposite of whether the parsed SQL
                // writes.
                if (thQueryAlone.get().get()) {
                    con = TX.__getAloneConnection(
                            routeKey, !si.isWritedSQL(), si.getMainTable(), tableNames);
                } else {
                    con = TX.__getConnection(
                            routeKey, !si.isWritedSQL(), si.getMainTable(), tableNames);
                }

                // 非事务下
                TXImplicitObject.initConnectSetImplicitOutOfTX(con);
                // Waits until the tables are writable before marking the connection as written;
                // the transaction checks below run only inside a transaction.
                if (si.isWritedSQL()) {
                    dbShardingRuntime.waitForWriteable(tableNames);
                    con.addWrited(sql);
                    if (TX.inTX()) {
                        // With checkRollbackedWrite on, a write after the transaction is marked
                        // rollback-only fails here, before the multi-database check.
                        if (checkRollbackedWrite && TX.__getTXContext().isRollback()) {
                            throw new IllegalStateException("Current transaction has been marked as rollback-only, can not continue to execute writable sql: " + sql);
                        }
                        // A write touching a second database in one transaction fails here, with
                        // the SQL text added to the message.
                        try {
                            TX.__checkMultiDBWrited();
                        } catch (Exception ex) {
                            String msg = "Can not write to multiple databases within the same transaction, sql: " + sql;
                            throw new RuntimeException(msg, ex);
                        }
                        TX.__getTransRootTXHandle().__beginOfWrittedDuration();
                    }
                } else {
                    dbShardingRuntime.waitForReadable(tableNames);
                }
                if (CONSTANT.CONNECTION_SHARD) {
                    setKSQLSchemaContext(routeKey, con, sql);
                }
                traceConnection(con, si.isWritedSQL(), tts);
                return con;
            } catch (Exception e) {
                throw KDExceptionKit.wrapRuntimeException(e);
            }
        }
    }

    /**
     * Adds a tag only when tracing is on and the DB type and its "con" tag are enabled. A failed
     * URL lookup puts the error message in the url slot, e.g. "inTX=true, propagation=...,
     * sql_rw=w, con_rw=rw, url=...".
     */
    private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan tts) {
        if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB") && TraceConfig.isTagEnable("DB", tracer_con)) {
            String url;
            try {
                url = con.getSimpleURL();
            } catch (SQLException e) {
                url = e.getMessage();
            }
            String tagValue = "inTX=" + con.inTX() + ", propagation=" + con.getTXPropagation()
                              + ", sql_rw=" + (writedSQL ? "w" : "r") + ", con_rw="
                              + (con.currentIsUseForReadOnly() ? "r" : "rw") + ", url=" + url;
            tts.addTag(tracer_con, tagValue);
        }
    }

    /**
     * Without a config for the request's tenant, account and route, the thread's schema context is
     * left untouched. MySQL, GoldenDB, TDSQL and TiDB use the config schema and PostgreSQL uses
     * the mode; every other type clears the context.
     */
    private void setKSQLSchemaContext(String routeKey, DelegateConnection connection, String sql) throws SQLException {
        RequestContextInfo contextInfo = RequestContextInfo.get();
        DBConfig dbConfig = getDBConfig(contextInfo, routeKey);
        if (dbConfig == null) {
            return;
        }
        DBType dbType = dbConfig.getDBType();
        if (dbType == DBType.MySQL || dbType == DBType.GoldenDB || dbType == DBType.PostgreSQL || dbType == DBType.TDSQL || dbType == DBType.TiDB) {
            String schema = dbType == DBType.MySQL || dbType == DBType.GoldenDB || dbType == DBType.TDSQL || dbType == DBType.TiDB
                            ? dbConfig.getSchema() : dbConfig.getMode();
            // 先设置元数据，再执行dialect的切库语句
            if (sql.trim().startsWith(DIALECT_PREFIX)) {
                String changeSql = dbType == DBType.MySQL || dbType == DBType.GoldenDB || dbType == DBType.TDSQL || dbType == DBType.TiDB ?
                                   "use " : "set search_path to ";
                connection.setCurrentSchema(schema);
                try (Statement statement = connection.createStatement()) {
                    statement.execute(DIALECT_PREFIX + changeSql + schema);
                }
            }
            KSQLSchemaContext schemaContext = KSQLSchemaContext.getOrCreate();
            schemaContext.setRouteKey(routeKey);
            schemaContext.setSchema(schema);
            schemaContext.setChangeSchema(true);
            connection.setCurrentSchema(schema);
        } else {
            KSQLSchemaContext.clear();
        }
    }

    /**
     * Example key "t1#a1#rk". The first config returned is cached; an empty lookup returns null
     * and is not cached, so it is queried again next time.
     */
    private DBConfig getDBConfig(RequestContextInfo contextInfo, String routeKey) {
        String tenantId = contextInfo.getTenantId();
        String accountId = contextInfo.getAccountId();
        String key = tenantId + "#" + accountId + "#" + routeKey;
        DBConfig config = dbConfigCache.get(key);
        if (config == null) {
            List<DBConfig> configs = DBExtensionsRegister.getDBConfigs(tenantId, routeKey, accountId, true);
            if (configs.isEmpty()) {
                return null;
            }
            config = configs.get(0);
            dbConfigCache.put(key, config);
        }
        return config;
    }

    /**
     * The thread check is skipped only when the bos.checkThreadContext property is set to
     * something other than "true"; absent or "true" enforces it. Managed threads pass, and all
     * others get an exception carrying the managed-thread trace when that tracing is on.
     */
    private void checkThreadContext(String sql) {
        checkAccessible(sql);
        String checkThreadContextProperty = System.getProperty("bos.checkThreadContext");
        if (checkThreadContextProperty != null && !"true".equals(checkThreadContextProperty)) {
            return;
        }
        if (ManagedThreadFeature.isManaged()) {
            return;
        }
        String msg =
                "[" + Thread.currentThread() + "] Please use the thread pool utils (kd.bos.threads.ThreadPools) to create thread to access the database, sql: " +
                sql;
        if (ManagedThreadFeature.isTraceManagedThreadFeatureEnabled()) {
            msg += "\n" + ManagedThreadFeature.getAndRemoveManagedThreadTrace();
        }
        throw new RuntimeException(msg);
    }

    /**
     * Builds the wrapper from the current instance switches, logs its log cause when SQL error
     * logging is on, and returns the rethrow cause; callers must throw the result themselves.
     */
    protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object... params) {
        ExceptionWrapper.Builder builder = ExceptionWrapper.newBuilder();
        builder.setCause(cause)
                .setConn(conn)
                .setSql(sql)
                .setParams(params)
                .setErrorLogWithConnection(errorLogWithConnection)
                .setThrowWithConnectionLifeCycle(throwWithConnectionLifeCycle)
                .setLogWithSql(logWithSql)
                .setLogWithParameter(logWithParameter)
                .setShowExceptionMode(this.showExceptionMode);

        ExceptionWrapper wrapper = builder.build();
        boolean logSqlError = sqlLogError;
        DBLogOption logOption = DBLogOption.getOption();
        if (logOption != null) {
            logSqlError = logOption.isSqlLogError();
        }
        if (logSqlError) {
            log.error(wrapper.getLogCause());
        }
        return wrapper.getRethrowCause();
    }

    /**
     * A null connection is ignored and a failing close is swallowed, so cleanup never hides the
     * caller's own exception.
     */
    protected void close(DelegateConnection conn, boolean shouldRollback) {
        if (conn != null) {
            try {
                conn.close(shouldRollback);
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    /**
     * Checks isClosed first so a result set already closed elsewhere is not closed again;
     * SQLException is swallowed.
     */
    protected static void close(ResultSet rs) {
        try {
            if (rs != null) {
                if (!rs.isClosed()) {
                    rs.close();
                }
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    protected void close(Statement stmt) {
        try {
            if (stmt != null) {
                if (!stmt.isClosed()) {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    protected static void audit(String sql) {
        SqlAuditor.auditAll(sql);
    }

    /**
     * Formats at most 200 parameters, quoting strings and cutting long values, e.g. ["abc", 5,
     * null] gives "'abc',5,null", and 250 parameters end with "...(250)".
     */
    private String toParameterString(Object[] params) {
        if (params == null || params.length == 0) {
            return "";
        }
        final int len = Math.min(200, params.length);
        // Capacity is a rough guess of eight characters per parameter.
        StringBuilder s = new StringBuilder(len * 8);
        String p;
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                s.append(',');
            }
            if (params[i] instanceof String) {
                p = (String) params[i];
                if (p.length() > logParameterMaxLength) {
                    p = p.substring(0, logParameterMaxLength) + "...";
                }
                s.append('\'').append(p).append('\'');
            } else {
                p = String.valueOf(params[i]);
                if (p.length() > logParameterMaxLength) {
                    p = p.substring(0, logParameterMaxLength) + "...";
                }
                s.append(p);
            }
        }
        if (len < params.length) {
            s.append("...(").append(params.length).append(')');
        }
        return s.toString();
    }

    protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params, long ts) {
        // The parameters are wrapped only when parameter logging is on; otherwise null is passed
        // and no parameter lines are written.
        logSQLCost(dbRoute, con, sql, (logWithParameter ? Collections.singletonList(params) : null), ts);
    }

    /**
     * Skips all work when there is neither a sqlLogger nor info logging. The message has a header
     * of routes, connection id and read-only mark, then cost detail when the current span is a
     * TraceSpanImpl, then hints and SQL, high-batch info, and up to 20 parameter rows.
     */
    protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList, long ts) {
        if (sqlLogger == null && !log.isInfoEnabled()) {
            return;
        }
        long ms = System.currentTimeMillis() - ts;
        boolean readonly = con.getDBConfig().isReadOnly();
        StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(dbRoute.getRouteKey())
                .append("->").append(con.getRouteKey())
                .append("#con").append(con.id());
        if (readonly) {
            msg.append("(readonly)");
        }
        msg.append("----\r\n");
        TraceSpan traceSpan = TracerImpl.getCurrent();
        if (traceSpan instanceof TraceSpanImpl) {
            try {
                // A failure while adding cost detail is logged and the SQL message is still
                // written.
                appendCostDetail(ms, msg, (TraceSpanImpl) traceSpan);
            } catch (Exception e) {
                log.error("DB append cost detail error:" + e.getMessage(), e);
            }
        }
        msg.append(SQLHintUtils.getSQLHints()).append(sql);

        // high performance batch processing info
        DBHighBatchContext dbHighBatchContext = DBHighBatchContext.get();
        // Context text is left out while high-batch analysis is running its own metadata queries.
        if (dbHighBatchContext != null && !dbHighBatchContext.isUsingHint()) {
            msg.append("\r\n").append(dbHighBatchContext);
        }

        if (logWithParameter && paramsList != null && paramsList.size() > 0) {
            int i = 0;
            for (Object[] params : paramsList) {
                if (params != null && params.length > 0) {
                    msg.append("\r\n").append(toParameterString(params));
                }
                // Stops after 20 parameter rows, e.g. 25 rows log 20 lines and then "...(25)".
                if (++i == 20) {
                    msg.append("\r\n...(").append(paramsList.size()).append(')');
                    break;
                }
            }
        }
        msg.append("\r\n");
        if (sqlLogger != null) {
            sqlLogger.logMessage(msg.toString());
        } else {
            log.info(msg.toString());
        }
    }

    /**
     * Writes the span cost and the current time, then an include list with the span's own type
     * first and the other types after. The own-type entry is removed from the span's map, so the
     * span itself is changed.
     */
    private void appendCostDetail(long ms, StringBuilder msg, TraceSpanImpl traceSpan) {
        msg.append("#cost:").append(traceSpan.getCost()).append("ms,time is:")
                .append(dateTimeFormatter.format(LocalDateTime.now())).append(",");
        LRUCacheMap<String, LRUCacheMap<String, Integer>> treeCostMap = traceSpan.getTreeCostMap();
        if (!treeCostMap.isEmpty()) {
            msg.append(" include(");
            appendMethodCost(msg, treeCostMap.get(traceSpan.getType()));
            treeCostMap.remove(traceSpan.getType());
            treeCostMap.forEach((k, v) -> {
                msg.append(", ");
                appendMethodCost(msg, v);
            });
            msg.append(" ...)");
        }
        msg.append("\r\n");
    }

    /**
     * Joins entries as "name:Nms" with ", "; the counter is an AtomicInteger because the lambda
     * cannot change a local int.
     */
    private void appendMethodCost(StringBuilder msg, LRUCacheMap<String, Integer> nameCostMap) {
        if (nameCostMap == null || nameCostMap.isEmpty()) {
            return;
        }
        AtomicInteger n = new AtomicInteger();
        nameCostMap.forEach((k, v) -> {
            if (n.getAndIncrement() > 0) {
                msg.append(", ");
            }
            msg.append(k).append(':').append(v).append("ms");
        });
    }

    /**
     * Returns an empty list for a rejected name. Columns come from the original snapshot table;
     * the JDBC type is set only when the upper-cased data type is in the driver map, e.g.
     * "varchar" matches "VARCHAR".
     */
    protected List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return Collections.emptyList();
        }
        List<FieldInfo> ret = new ArrayList<>(16);
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
        Map<String, Integer> jdbcDataTypes = getJDBCDataTypes(dbRoute);
        for (Column column : columns) {
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setFieldName(column.getColumnName());
            fieldInfo.setDataType(column.getDataType());
            fieldInfo.setFieldId(column.getColumnId());
            fieldInfo.setDataLength(column.getDataLength());
            fieldInfo.setDataPrecision(column.getDataPrecision());
            fieldInfo.setDataScale(column.getDataScale());
            fieldInfo.setDataDefault(column.getDataDefault());
            fieldInfo.setNullable(column.isNullable());
            fieldInfo.setFieldComment(column.getColumnComment());
            if (jdbcDataTypes.containsKey(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH))) {
                fieldInfo.setJDBCDataType(jdbcDataTypes.get(fieldInfo.getDataType().toUpperCase(Locale.ENGLISH)));
            }
            ret.add(fieldInfo);
        }
        return ret;
    }

    /**
     * Runs a dialect-specific query whose rows are index name, column, sort order and expression,
     * and groups columns per index in row order. The DataSet is closed by try-with-resources,
     * which also releases its connection; index order in the result follows the HashMap, not the
     * query.
     */
    protected List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return Collections.emptyList();
        }
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);

        try (DataSet ds = queryDataSet("getIndexInfo", dbRoute, getIndexInfoQuerySql(getDBType(dbRoute), tableName), null, null, ts)) {
            Map<String, IndexInfo> retMap = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String indexName = row.getString(0);
                String fieldName = row.getString(1);
                String sortType = row.getString(2);
                String descColumnName = row.getString(3);
                IndexInfo existIndexInfo = retMap.get(indexName);
                // A DESC row that carries a column expression uses that expression as the field
                // name with double quotes removed; only the Oracle-family query fills this column,
                // the others return null.
                if (descColumnName != null && "DESC".equals(sortType)) {
                    //函数索引处理
                    //去除oracle函数名中的双引号
                    fieldName = descColumnName.replace("\"","");
                }
                if (existIndexInfo != null) {
                    existIndexInfo.addIndexFieldInfo(new IndexInfo.IndexFieldInfo(fieldName, sortType));
                } else {
                    List<IndexInfo.IndexFieldInfo> indexFieldInfo = new ArrayList<>(8);
                    indexFieldInfo.add(new IndexInfo.IndexFieldInfo(fieldName, sortType));
                    retMap.put(indexName, new IndexInfo(indexName, indexFieldInfo));
                }
            }
            return new ArrayList<>(retMap.values());
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Each branch returns the same four columns in the same order. The table name is upper-cased
     * for Oracle, DM and HANA families, lower-cased for the PostgreSQL family and used as given
     * for the MySQL family; other types throw.
     */
    private String getIndexInfoQuerySql(DBType dbType, String tableName) {
        if (DBType.Oracle == dbType
                || DBType.OceanBase_Oracle == dbType
                || DBType.YasDB == dbType) {
            return "/*dialect*/"
                    + "SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name FROM USER_INDEXES uidx LEFT JOIN user_ind_expressions uie ON uie.index_name = uidx.index_name"
                    + ",USER_IND_COLUMNS uidxc WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name"
                    + " AND uidx.table_name= '" + tableName.toUpperCase()
                    + "' ORDER BY uidx.uniqueness DESC";
        } else if (DBType.MySQL == dbType
                || DBType.PolarDB == dbType
                || DBType.TDSQL == dbType
                || DBType.TiDB == dbType
                || DBType.GoldenDB == dbType) {
            // COLLATION 'A' maps to ASC and anything else, NULL included, maps to DESC.
            return "/*dialect*/"
                    + "SELECT INDEX_NAME, COLUMN_NAME, "
                    + "if(`COLLATION`='A','ASC','DESC') SORT_TYPE, "
                    + "null as PLACE_HOLDER "
                    + "FROM INFORMATION_SCHEMA.STATISTICS "
                    + "WHERE TABLE_SCHEMA = SCHEMA() AND (TABLE_NAME = '" + tableName + "')";
        } else if (DBType.PostgreSQL == dbType
                || DBType.GaussDB == dbType
                || DBType.GaussDB_Oracle == dbType
                || DBType.KingBase == dbType
                || DBType.Vastbase == dbType
                || DBType.Gbase == dbType
                || DBType.Gauss200 == dbType
                || DBType.Greenplum == dbType) {
            // _pg_expandarray gives one row per key position n starting at 1, so n - 1 indexes
            // indoption, whose bit 1 marks a descending column.
            return "/*dialect*/"
                    + "select "
                    + "i.relname AS index_name, "
                    + "pg_get_indexdef(i.oid,(ix.keys).n, FALSE) AS COLUMN_NAME, "
                    + "CASE ix.indoption [ (ix.keys ).n - 1 ] & 1 WHEN 1 THEN 'DESC' ELSE 'ASC' END AS sort_type, "
                    + "NULL AS place_holder "
                    + "FROM pg_class i, "
                    + " (SELECT pix.indexrelid, pix.indrelid, pix.indoption, information_schema._pg_expandarray (pix.indkey) AS keys FROM pg_index pix) ix, "
                    + " pg_class t,pg_namespace n  "
                    + "where i.relkind = 'i' and i.oid = ix.indexrelid and t.relnamespace = n.oid and t.oid = ix.indrelid and n.nspname = current_schema()  "
                    + " and t.relname = '" + tableName.toLowerCase() + "'";
         } else if (DBType.DM == dbType
                || DBType.Oscar == dbType) {
            return "/*dialect*/"
                    + "SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, NULL as desc_column_name"
                    + " FROM USER_INDEXES uidx,USER_IND_COLUMNS uidxc WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name"
                    + " AND uidx.table_name= '" + tableName.toUpperCase()
                    + "' ORDER BY uidx.uniqueness DESC";
        }  else if (DBType.HANA == dbType) {
            return "/*dialect*/"
                    + "SELECT INDEX_NAME" //索引名称
                    + ", COLUMN_NAME" //字段名称
                    + ", CASE WHEN ASCENDING_ORDER='TRUE' THEN 'ASC' ELSE 'DESC' END" //asc or desc
                    + ", NULL AS PLACE_HOLD " //占位字段，与其他数据库的列数保持一致
                    + " FROM SYS.INDEX_COLUMNS WHERE SCHEMA_NAME = CURRENT_SCHEMA AND TABLE_NAME = '" + tableName.toUpperCase(Locale.ENGLISH)
                    +"' AND CONSTRAINT IS NULL";
        }
        throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
    }

    @Deprecated
    String getProtoTableNameIfShardingTable(String tableName) {
        if (DB.isXDBEnable()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            if (config != null && config.isEnabled()) {
                return TableName.of(tableName).getPrototypeTable();
            }
        }
        return tableName;
    }

    /**
     * Same mapping to the original snapshot table, which the metadata helpers here use so they
     * inspect one physical table.
     */
    String getOriginalsnapTableNameIfShardingTable(String tableName) {
        if (DB.isXDBEnable()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            if (config != null && config.isEnabled()) {
                return TableName.of(tableName).getOriginalsnapTable();
            }
        }
        return tableName;
    }

    public DBType getDBType(DBRoute dbRoute) {
        // Borrows a connection for the route key only to read its type, skipping the write archive
        // check, and closes it at once.
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
            kd.bos.xdb.datasource.DBType dbType =  ((DelegateConnection) con).getDBType();
            return DBTypeAdaptationConvertUtil.convertTypeXDBToDB(dbType);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    /**
     * Returns an empty list for a rejected name; otherwise the adaptation factory's per-type query
     * reads keys from the original snapshot table.
     */
    protected List<String> getPrimaryKeys(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)) {
            return Collections.emptyList();
        }
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        DBType dbType = getDBType(dbRoute);
        DatabaseAdaptationFactory adaptationFactory = DatabaseAdaptationFactorys.getFactory();
        PrimaryKeyInfoQuery primaryKeyInfoQuery = adaptationFactory.getPrimaryKeyInfoQuery(dbType);
        return primaryKeyInfoQuery.getPrimaryKeys(dbRoute, tableName);
    }

    protected List<String> getColumnNames(DBRoute dbRoute, String table, TraceSpan ts) {
        if (table == null || table.isEmpty() || !this.isValidQualifiedName(table)) {
            return Collections.emptyList();
        }

        table = getOriginalsnapTableNameIfShardingTable(table);
        // The concatenated name relies on the isValidQualifiedName check above; rows come back in
        // database order, since the query has no ORDER BY.
        String sql = "SELECT KSQL_COL_NAME FROM KSQL_USERCOLUMNS WHERE KSQL_TABNAME ='" + table + '\'';
        return query(dbRoute, sql, null, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> columnNames = new ArrayList<>(16);
                while (rs.next()) {
                    columnNames.add(rs.getString(1));
                }
                return columnNames;
            }
        }, ts);

    }

    /**
     * Also false when the column is missing, so false does not prove the column exists; names
     * match ignoring case.
     */
    public boolean columnIsNullable(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)
                || columnName == null || columnName.isEmpty() || !this.isValidQualifiedName(columnName)) {
            return false;
        }
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
        List<Column> nullableColumns = columns.stream()
                .filter(column -> column.getColumnName().equalsIgnoreCase(columnName)
                        && column.isNullable())
                .collect(Collectors.toList());
        return !nullableColumns.isEmpty();
    }

    final boolean existColumn(DBRoute dbRoute, String tableName, String columnName, TraceSpan ts) {
        if (tableName == null || tableName.isEmpty() || !this.isValidQualifiedName(tableName)
                || columnName == null || columnName.isEmpty() || !this.isValidQualifiedName(columnName)) {
            return false;
        }
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        List<Column> columns = MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tableName);
        if (!columns.isEmpty()) {
            List<Column> existColumns = columns.stream()
                    .filter(column -> column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(columnName))
                    .collect(Collectors.toList());
            return !existColumns.isEmpty();
        }
        return false;
    }

    public boolean beSystemTable(String table, DBType dbType) {
        return QueryAnalyzerSQL.beSystemTable(table, dbType);
    }

    public String getExplainSql(String sql, DBType dbType) {

        return QueryAnalyzerSQL.getExplainSql(sql, dbType);
    }

    /**
     * Lists up to the split size run in one call. Larger lists run chunk by chunk and the counts
     * are joined in order, e.g. 12000 rows with size 5000 run as 5000, 5000 and 2000 and yield a
     * 12000-long array. A failing chunk throws after the earlier chunks have run.
     */
    protected int[] splitExecuteBatch(List<Object[]> paramsList, SplitExecuteBatch execute) throws SQLException {
        if (batchExecuteSplitSize > 0 && paramsList.size() > batchExecuteSplitSize) {
            List<List<Object[]>> shardList = Lists.partition(paramsList, batchExecuteSplitSize);
            List<int[]> shardExecuteResult = new ArrayList<>(shardList.size());
            int totalCount = 0;
            for (List<Object[]> param : shardList) {
                int[] r = execute.apply(param);
                totalCount += r.length;
                shardExecuteResult.add(r);
            }
            int[] result = new int[totalCount];
            int pos = 0;
            for (int[] shardResult : shardExecuteResult) {
                System.arraycopy(shardResult, 0, result, pos, shardResult.length);
                pos += shardResult.length;
            }
            return result;
        }
        return execute.apply(paramsList);
    }

    @FunctionalInterface
    protected interface SplitExecuteBatch {
        /**
         * Runs one chunk and returns one update count per parameter row.
         */
        int[] apply(List<Object[]> paramsList) throws SQLException;
    }

    /**
     * Get Mapping of Database Types And JDBCType codes
     *
     * @return JDBCDataTypes
     */
    private Map<String, Integer> getJDBCDataTypes(DBRoute dbRoute) {
        // DM returns an empty map unless "db.dm.getJDBCDataTypes" is on. Other types are read once
        // from the driver's type info and cached per type.
        DBType dbType = DB.getDBType(dbRoute);
        if (!getDMJDBCDataTypes && dbType == DBType.DM) {
            return new HashMap<>(0);
        }
        Map<String, Integer> dataTypeMap = allDataTypeMap.get(dbType);
        if (dataTypeMap != null) {
            return dataTypeMap;
        }
        dataTypeMap = new HashMap<>(16);
        try (Connection connection = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
            try (ResultSet typeInfo = connection.getMetaData().getTypeInfo()) {
                while (typeInfo.next()) {
                    // Names are upper-cased, so when two rows share a name the later row's code
                    // wins.
                    String typeName = typeInfo.getString("TYPE_NAME").toUpperCase(Locale.ENGLISH);
                    int dataType = typeInfo.getInt("DATA_TYPE");
                    dataTypeMap.put(typeName, dataType);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Two threads may build the map at once; putIfAbsent keeps the first stored, but each
        // caller returns the map it built.
        allDataTypeMap.putIfAbsent(dbType, dataTypeMap);
        return dataTypeMap;
    }

    /**
     * check if qualifiedName is illegal for concatenating sql.
     * can not contain [.'";/\*] and can not begin with "."
     * @param qualifiedName the name
     */
    boolean isValidQualifiedName(String qualifiedName) {
        // find with the pattern's ^ and $ anchors means the whole name must match.
        return qualifiedNamePattern.matcher(qualifiedName).find();
    }
}
