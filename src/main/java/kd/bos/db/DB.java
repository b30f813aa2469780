/*
 * Static entry point for database work that checks governance, traces, audits and then delegates
 * each call to a BaseDB implementation picked per call by getImpl. Most SQL-bearing calls first
 * pass through modifyLogicArchiveTableSql, which may point select statements at logic archive
 * tables for the current archive route. Writes run outside an active transaction open an internal
 * one and close it in finally. SqlBuilder variants generate SQL through executeSqlBuilder and
 * collect the temporary tables it reports, then release them: at once, or for a DataSet only when
 * it closes. Sharding depends on two observed configuration values plus a thread-local override
 * set by __call.
 */
package kd.bos.db;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.govern.DBGovern;
import kd.bos.db.pktemptable.manager.impl.TemptableCleaner;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWImpl;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.sql.visitor.LogicArchiveTableVisitor;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;

/**
 * 数据库操作入口类
 */
@ScriptDeprecated
public final class DB {

    /**
     * Written to only by modifyLogicArchiveTableSql, when a statement fails to parse; getImpl logs
     * its failures through a separate logger.
     */
    private static final Log log = LogFactory.getLog(DB.class.getName());

    /**
     * Per-thread implementation override, set and removed by __call and read first by getImpl and
     * by the fallback branch of isXDBEnable.
     */
    private static final ThreadLocal<BaseDB> thDBImplForTest = new ThreadLocal<BaseDB>();
    @SdkInternal
    public static final String tracer_type = "DB";
    @SdkInternal
    public static final String tracer_dogetconnection = "dogetconnection";
    @SdkInternal
    public static final String audit_name = "db_cost";
    @SdkInternal
    public static final String tracer_parameter = "parameter";
    /**
     * Tag of the transaction opened by writes that start outside any transaction.
     */
    private final static String INTERNAL_TX_TAG = "db-internal";
    private final static String TRACER_ALGOKEY = "algo";
    private final static String TRACER_DBROUTEKEY = "route";
    private final static String TRACER_SQL = "sql";
    private static final String TRACER_OPTION = "option";
    /**
     * Written by the xdb.enable observer and by setEnableSharding, so either one can overwrite the
     * other's value.
     */
    private static boolean enableSharding = false;
    /**
     * Account ids allowed to use XDB while sharding is on; an empty set lets every account with a
     * request context through (see isXDBEnable).
     */
    private static Set<String> enableAccountIds = new HashSet<String>();
    /**
     * Stack trace text of the first failure seen in getImpl, kept and reused as the message of
     * every later failure.
     */
    private static String dbImplExceptionInInitializerError;
    static {
        // Defaults to false until the configured value says otherwise.
        ConfigurationUtil.observeBoolean("xdb.enable", false, v -> {
            enableSharding = v;
        });

        ConfigurationUtil.observeString("xdb.enable.accountids", "", v -> {
            // A null or empty value skips the assignment, so the previous set stays in force
            // rather than being cleared.
            if (v != null && v.length() > 0) {
                // Splits on commas without trimming, e.g. "100,200" gives {"100","200"} but "100,
                // 200" keeps " 200" with its leading space.
                enableAccountIds = new HashSet<String>(Arrays.asList(v.split(",")));
            }
        });
    }

    @ScriptDeprecated
    public static <T> T query(final DBRoute dbRoute, final String sql, final ResultSetHandler<T> rh) {
        return query(dbRoute, sql, null, rh);
    }

    /**
     * 返回参数指定的处理后的数据集合
     *
     * @param dbRoute DB 路由
     * @param sql 查询语句
     * @param params 查询参数
     * @param rh 结果处理器
     * @param <T> 结果泛型
     * @return 参数指定的处理后的数据集合
     */
    @ScriptDeprecated
    public static <T> T query(final DBRoute dbRoute, String sql, final Object[] params, final ResultSetHandler<T> rh) {
        DBGovern.entry();

        // The rewrite comes before the trace and audit tags, so both record the SQL that is
        // actually executed.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        // The span is created outside the resource list and bound to a dummy name so it is closed
        // together with the audit scope, the audit scope closing first.
        TraceSpan ts = Tracer.create(tracer_type, "query");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name,new Object[]{"query", sql})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // The span goes to the implementation so it can add its own tags under the same trace.
            return getImpl().query(dbRoute, sql, params, rh, ts);
        }
    }

    /**
     * 返回SQL对应的数据集
     * 
     * @param algoKey 算法key
     * @param dbRoute DB 路由
     * @param sql 查询语句
     */
    @ScriptDeprecated
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        // A null queryMeta is passed on to the implementation unchanged.
        return queryDataSet(algoKey, dbRoute, sql, null, null);
    }

    /**
     * 返回SQL、SQL参数对应的数据集
     * 
     * @param algoKey 算法key
     * @param dbRoute DB 路由
     * @param sql 查询语句
     * @param params 查询参数
     */
    @ScriptDeprecated
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return queryDataSet(algoKey, dbRoute, sql, params, null);
    }

    /**
     * 返回SQL、SQL参数对应的数据集
     * 
     * @param algoKey 算法key
     * @param dbRoute DB 路由
     * @param sql 查询语句
     * @param params 查询参数
     */
    @SdkInternal
    static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta) {
        // Same order as query: governance check, archive rewrite, then trace and audit around the
        // delegated call.
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[]{"queryDataSet", sql})) {
            ts.addTag(TRACER_ALGOKEY, "algo");
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts);
        }
    }

    /**
     * 返回指定peekingSize、SQL、SQL参数对应的可预读数据集
     * 
     * @param algoKey 算法key
     * @param dbRoute DB 路由
     * @param sql 查询语句
     * @param params 查询参数
     * @param peekingSize 预读行数
     */
    @SdkInternal
    static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
            int peekingSize, QueryMeta queryMeta) {
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        TraceSpan ts = Tracer.create(tracer_type, "queryPeekingDataSet");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[]{"queryPeekingDataSet", sql})) {
            ts.addTag(TRACER_ALGOKEY, "algo");
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // Recorded as option text, e.g. a size of 20 gives "peekingSize=20".
            ts.addTag(TRACER_OPTION, "peekingSize=" + peekingSize);
            return getImpl().queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, queryMeta, ts);
        }
    }

    @SdkInternal
    public static <T> T queryAlone(Callable<T> query) {
        // Neither a governance check nor a span or audit scope is opened here; the callable runs
        // under whatever the implementation provides.
        return getImpl().queryAlone(query);
    }

    /**
     * 更新
     * 
     * @param dbRoute DB 路由
     * @param sql 更新语句
     * @return 更新后数
     */
    @ScriptDeprecated
    public static int update(DBRoute dbRoute, String sql) {
        return update(dbRoute, sql, null);
    }

    /**
     * 更新
     * 
     * @param dbRoute DB 路由
     * @param sql 更新语句
     * @param params 更新参数
     * @return 更新后数
     */
    @ScriptDeprecated
    public static int update(DBRoute dbRoute, String sql, Object[] params) {
        // The governance check runs before any transaction is opened, so a rejected call leaves no
        // internal transaction behind.
        DBGovern.entry();
        // Inside an existing transaction the statement joins it; otherwise one is opened here and
        // closed in finally whether the update succeeds or throws.
        TXHandle internalTx = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try {
            TraceSpan ts = Tracer.create(tracer_type, "update");
            try (TraceSpan ignored = ts;
                    Auditable a = Audit.audit(audit_name, new Object[]{"update", sql})) {
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                traceParameter(ts, params);
                return getImpl().update(dbRoute, sql, params, ts);
            }
        } finally {
            if (internalTx != null) {
                internalTx.close();
            }
        }
    }

    /**
     * 更新
     * 
     * @param dbRoute DB 路由
     * @param sb SQL 构造器
     * @return 更新后的数量
     */
    @ScriptDeprecated
    public static int update(DBRoute dbRoute, SqlBuilder sb) {
        DBGovern.entry();
        // Collects the temporary tables reported by SQL generation so they can be released once
        // the statement has run.
        final TemptableFacadeContext temptableFacadeContext = TemptableFacadeContexts.create("DB.update");
        try {
            // isQuery is false, so executeSqlBuilder may open the internal transaction; the nested
            // update(String) call then sees one active and does not open a second.
            return executeSqlBuilder(dbRoute, sb, temptableFacadeContext, false,
                    (sql, params, traceSpan) -> {
                        return update(dbRoute, sql, params);
                    });
        } finally {
            // Release must come before close because it reads the table list held by the context,
            // and it runs even when generation or execution failed.
            __releaseTemptable(temptableFacadeContext.getTableList());
            temptableFacadeContext.close();
        }
    }

    /**
     * 执行指定SQL脚本
     * 
     * @param dbRoute DB 路由
     * @param sql SQL脚本
     * @return 执行结果
     */
    @ScriptDeprecated
    public static boolean execute(DBRoute dbRoute, String sql) {
        return execute(dbRoute, sql, null);
    }

    /**
     * 执行指定SQL脚本
     * 
     * @param dbRoute DB 路由
     * @param sql SQL脚本
     * @param params SQL脚本参数
     * @return 执行结果
     */
    @ScriptDeprecated
    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        DBGovern.entry();

        // The rewrite runs before the internal transaction is opened, so a parse failure here only
        // logs and never leaves a transaction open.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        TXHandle internalTx = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try {
            TraceSpan ts = Tracer.create(tracer_type, "execute");
            try (TraceSpan ignored = ts;
                    Auditable a = Audit.audit(audit_name, new Object[]{"execute", sql})) {
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                traceParameter(ts, params);
                return getImpl().execute(dbRoute, sql, params, ts);
            }
        } finally {
            if (internalTx != null) {
                internalTx.close();
            }
        }
    }

    /**
     * 执行SQL脚本，使其支持批量作业，如{@code insert into}语句
     * 
     * @param dbRoute DB 路由
     * @param sql SQL脚本
     * @param paramsList 批量处理的SQL参数，列式参数集合，参数不能为空
     * @return 执行后的影响状态
     */
    @ScriptDeprecated
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        DBGovern.entry();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        // The check follows the governance call and the rewrite, so an empty list still counts as
        // an entry and is only rejected afterwards.
        if (paramsList == null || paramsList.isEmpty()) {
            throw new IllegalArgumentException("executeBatch paramsList can not be empty.");
        }
        TXHandle internalTx = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try {
            TraceSpan ts = Tracer.create(tracer_type, "executeBatch");
            try (TraceSpan ignored = ts;
                    Auditable a = Audit.audit(audit_name, new Object[]{"executeBatch", sql})) {
                // Only the row count is recorded unconditionally; row values are traced below.
                int batchSize = paramsList.size();
                
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                ts.addTag(TRACER_OPTION, "batchSize=" + batchSize);
                
                // Repeats the tracing checks of traceParameter so the list is not copied into an
                // array when parameters would not be recorded anyway.
                if (batchSize > 0
                        && Tracer.isTracing()
                        && TraceConfig.isTypeEnable(tracer_type)
                        && TraceConfig.isTagEnable(tracer_type, tracer_parameter))
                {
                  // Each row becomes one element, so two rows {1,"a"} and {2,"b"} are traced as
                  // "[1, a], [2, b]".
                  traceParameter(ts, paramsList.toArray());  
                }
                return getImpl().executeBatch(dbRoute, sql, paramsList, ts);
            }
        } finally {
            if (internalTx != null) {
                internalTx.close();
            }
        }
    }

    /**
     * 执行指定SQL构造器
     * 
     * @param dbRoute DB 路由
     * @param sb SQL构造器
     * @return 执行结果
     */
    @ScriptDeprecated
    public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
        DBGovern.entry();
        final TemptableFacadeContext temptableFacadeContext = TemptableFacadeContexts.create("DB.execute");
        try {
            // Same flow as update(SqlBuilder), with execute(String) as the handler, so the
            // generated SQL also passes the archive rewrite a second time inside that call.
            return executeSqlBuilder(dbRoute, sb, temptableFacadeContext, false,
                    (sql, params, traceSpan) -> {
                        return execute(dbRoute, sql, params);
                    });
        } finally {
            __releaseTemptable(temptableFacadeContext.getTableList());
            temptableFacadeContext.close();
        }
    }

    @ScriptDeprecated
    public static <T> T query(final DBRoute dbRoute, final SqlBuilder sb, final ResultSetHandler<T> rh) {
        DBGovern.entry();
        final TemptableFacadeContext temptableFacadeContext = TemptableFacadeContexts.create("DB.query");
        try {
            // isQuery is true, so no internal transaction is opened around the query.
            return executeSqlBuilder(dbRoute, sb, temptableFacadeContext, true,
                    (sql, params, traceSpan) -> {
                        return query(dbRoute, sql, params, rh);
                    });
        } finally {
            __releaseTemptable(temptableFacadeContext.getTableList());
            temptableFacadeContext.close();
        }
    }

    @ScriptDeprecated
    public static DataSet queryDataSet(final String algoKey, final DBRoute dbRoute, final SqlBuilder sb) {
        DBGovern.entry();
        final TemptableFacadeContext temptableFacadeContext = TemptableFacadeContexts.create("DB.queryDataSet");
        // Stays null when SQL generation or the query throws, which selects the immediate release
        // in finally.
        DataSet dataSet = null;
        try {
            dataSet =  executeSqlBuilder(dbRoute, sb, temptableFacadeContext, true,
                    (sql, params, traceSpan) -> {
                        return queryDataSet(algoKey, dbRoute, sql, params);
                    });
            return dataSet;
        } finally {
            // Without a DataSet nothing can still be reading the temporary tables, so they are
            // released at once.
            if (dataSet == null) {
                __releaseTemptable(temptableFacadeContext.getTableList());
            } else {
                // The list is taken before the context is closed below, and the listener holds on
                // to it so release waits until the DataSet is closed.
                final List<TemptableFacade> temptableFacadeList = temptableFacadeContext.getTableList();
                dataSet.addListener(new DataSet.Listener() {
                    @Override
                    public void afterClosed() {
                        __releaseTemptable(temptableFacadeList);
                    }
                });
            }
            temptableFacadeContext.close();
        }
    }

    /**
     * Shared by the SqlBuilder overloads: it opens an internal transaction for writes outside a
     * transaction, generates the SQL, applies the archive rewrite, registers temporary tables with
     * the caller's context and runs the handler. The handler receives the final SQL and
     * parameters; the context stays owned by the caller, who releases and closes it.
     */
    private static <R> R executeSqlBuilder(DBRoute dbRoute,
                                          SqlBuilder sb,
                                          TemptableFacadeContext temptableFacadeContext,
                                          boolean isQuery,
                                          SqlBuilderHandler<R> sqlBuilderHandler) {
        // Queries never get an internal transaction here; non-queries get one only when the thread
        // is not already in a transaction.
        TXHandle internalTx = (isQuery || TX.inTX()) ? null : TX.required(INTERNAL_TX_TAG);
        try {
            // When the builder uses a temporary table, the thread allows temporary tables and the
            // database type cannot use a table variable, the thread is pinned to write mode before
            // the SQL is generated.
            if (sb.isUseTempTable() && ThreadReadWriteContext.isAllowUseTempTable() && !TableVariableUtil.allowUseTableVariable(getDBType(dbRoute))) {
                ThreadReadWriteContext.forceSetWriteMode();
            }
        } catch (Exception e){
            if (internalTx != null) {
                internalTx.close();
            }
            throw e;
        }
        try {
            TraceSpan ts = Tracer.create(tracer_type, "execute_SqlBuilder");
            try (TraceSpan ignored = ts) {
                // Generation may create temporary tables, which is why the context is filled right
                // after it.
                SqlObject sobj = sb.genSQLObject(dbRoute);
                sobj.setSql(modifyLogicArchiveTableSql(sobj.getSql(), dbRoute));
                // Registered before the handler runs, so the caller's finally releases these
                // tables even when the handler throws.
                temptableFacadeContext.addAll(sobj.getTempTableReleaseList());
                return sqlBuilderHandler.handle(sobj.getSql(), sobj.getParams(), ts);
            }
        } catch (Exception ex) {
            // SQLException is rethrown as the wrapper produced by SecureExceptionUtil; every other
            // exception is rethrown unchanged.
            if (ex instanceof SQLException) {
                throw SecureExceptionUtil.wrapSQLException((SQLException) ex);
            }
            throw ex;
        } finally {
            if (internalTx != null) {
                internalTx.close();
            }
        }
    }

    /**
     * 指定当前线程使用读模式
     */
    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext beginThreadRead() {
        return ThreadReadWriteContext.createRead();
    }

    /**
     * 指定当前线程使用写模式，即写库，<br/>
     * <p>使用{@code ThreadReadWriteContext.close} 方法恢复默认读写模式<br/>
     */
    @SdkInternal
    public static ThreadReadWriteContext beginThreadWrite() {
        return ThreadReadWriteContext.createWrite();
    }

    /**
     * 动态读写模式
     */
    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext beginThreadAutoReadWrite() {
        return ThreadReadWriteContext.createAutoReadWrite();
    }

    /**
     * 同{@code DB.beginThreadRead} ，增加一个索引key
     */
    @SdkInternal
    public static ThreadReadWriteContext beginThreadRead(String key) {
        return ThreadReadWriteContext.createRead(key);
    }

    /**
     * 同{@code DB.beginThreadAutoReadWrite} ，增加一个索引key
     */
    @SdkInternal
    public static ThreadReadWriteContext beginThreadAutoReadWrite(String key) {
        return ThreadReadWriteContext.createAutoReadWrite(key);
    }

    /**
     * 关闭当前线程的读写上下文（若存在）
     */
    @SdkInternal
    public static void endThreadReadWrite() {
        // Null when no read/write context is active, in which case nothing happens; only the
        // current context is closed.
        ThreadReadWriteContext currentContext = ThreadReadWriteContext.get();
        if (currentContext != null) {
            currentContext.close();
        }
    }

    @SdkInternal
    public static List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params) throws SQLException {
        // Unlike query there is no governance check here.
        TraceSpan ts = Tracer.create(tracer_type, "extractQuery");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"extractQuery", sql})) {
            ts.addTag(TRACER_ALGOKEY, "algo");
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // The rewrite comes after the tags and the audit scope are set up, so both record the
            // SQL as passed in rather than the rewritten one.
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().extractQuery(dbRoute, sql, params, ts);
        }
    }

    @Deprecated
    @SdkInternal
    public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "prepareBatch");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"prepareBatch", sql})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            // The audit scope is passed to the implementation and is still closed by the
            // try-with-resources when this method returns.
            return getImpl().prepareBatch(dbRoute, sql, ts, a);
        }
    }

    @Deprecated
    @SdkInternal
    public static PreparedStatement prepareStatement(DBRoute dbRoute, String sql) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "prepareStatement");
        try (TraceSpan ignored = ts;
             Auditable a = Audit.audit(audit_name, new Object[] {"prepareStatement", sql})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            // The implementation method is named preparedStatement; trace and audit again record
            // the SQL before the rewrite.
            return getImpl().preparedStatement(dbRoute, sql, ts, a);
        }
    }


    public static QueryTimeout timeout(int timeout) {
        // Delegated directly, with no governance check, span or audit.
        return getImpl().timeout(timeout);
    }

    @SdkInternal
    public static String getWrittenRouteKey() {
        return TX.getWrittenRouteKey();
    }

    /**
     * 获取该dbroute对应的db的DBType
     */
    public static DBType getDBType(DBRoute dbroute) {
        return getImpl().getDBType(dbroute);
    }

    /**
     * 获取该dbroute对应的db的库名
     * 
     * @return 若遇到异常，则抛出KDException异常
     */
    @ScriptDeprecated
    public static String getDatabaseName(DBRoute dbroute) {
        // The connection is closed by the try-with-resources once the schema name has been read.
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbroute.getRouteKey(), false)) {
            if (con instanceof DelegateConnection) {
                return ((DelegateConnection) con).getDBConfig().getSchema();
            }
            // When the connection is a wrapper, unwrap reaches the DelegateConnection; a failure
            // there, like any other, becomes the KDException below.
            return con.unwrap(DelegateConnection.class).getDBConfig().getSchema();
        } catch (Exception ex) {
            // The cause's message is passed as the argument of the sQL error code.
            throw new KDException(ex, BosErrorCode.sQL, new Object[] {ex.getMessage()});
        }
    }

    @SdkInternal
    public static List<String> getPrimaryKeys(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        // Metadata lookups share the span name "query"; the SQL tag carries a label such as
        // "getPrimaryKeys: t_order" instead of a statement.
        TraceSpan ts = Tracer.create(tracer_type, "query");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"getPrimaryKeys", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getPrimaryKeys: " + tableName);
            return getImpl().getPrimaryKeys(dbRoute, tableName, ts);
        }
    }

    @SdkInternal
    public static List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "query");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"getIndexInfo", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getIndexInfo: " + tableName);
            return getImpl().getIndexInfo(dbRoute, tableName, ts);
        }
    }

    @SdkInternal
    public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "query");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"getFieldInfo", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getFieldInfo: " + tableName);
            return getImpl().getFieldInfo(dbRoute, tableName, ts);
        }
    }

    @SdkInternal
    public static boolean beSystemTable(String tableName, DBType dbType) {
        return getImpl().beSystemTable(tableName, dbType);
    }

    @SdkInternal
    public static String getExplainSql(String sql, DBType dbType) {
        return getImpl().getExplainSql(sql, dbType);
    }

    @SdkInternal
    public static List<String> getColumnNames(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "query");
        try (TraceSpan ignored = ts;
             Auditable a = Audit.audit(audit_name, new Object[] {"getColumnNames", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getColumnNames: " + tableName);
            return getImpl().getColumnNames(dbRoute, tableName, ts);
        }
    }

    @SdkInternal
    public static boolean columnIsNullable(DBRoute dbRoute, String tableName, String fieldName) {
        DBGovern.entry();

        // Every exception, runtime ones included, is rethrown wrapped in a RuntimeException.
        try {
            TraceSpan ts = Tracer.create(tracer_type, "query");
            try (TraceSpan ignored = ts;
                 Auditable a = Audit.audit(audit_name, new Object[] {"columnIsNullable", tableName})) {
                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, "columnIsNullable: " + tableName);
                return getImpl().columnIsNullable(dbRoute, tableName, fieldName, ts);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断是否存在该表
     * 
     * @param dbRoute 连接库路由key
     * @param tableName 表名
     * @return 参数指定的表存在，则返回{@code true}，否则返回{@code false}
     */
    @ScriptDeprecated
    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "exitsTable");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"exitsTable", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            // The table name goes under the parameter tag, not the SQL tag used by the metadata
            // lookups above.
            ts.addTag(tracer_parameter, tableName);
            return getImpl().exitsTable(dbRoute, tableName, ts);
        }
    }

    /**
     * 判断表中是否存在该字段
     * 
     * @param dbRoute 连接库路由key
     * @param tableName 表名
     * @param columnName 字段名
     * @return 参数指定的字段存在，则返回{@code true}，否则返回{@code false}
     */
    @ScriptDeprecated
    public static boolean existColumn(DBRoute dbRoute, String tableName, String columnName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "existColumn");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"existColumn", tableName, columnName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            return getImpl().existColumn(dbRoute, tableName, columnName, ts);
        }
    }
    
    /**
     * 获取数据库里的所有表
     */
    @SdkInternal
    public static List<String> getTables(DBRoute dbRoute) {
        DBGovern.entry();

        // The function name serves as span name, audit detail and parameter tag value.
        String funcName = "getTables";
        TraceSpan ts = Tracer.create(tracer_type, funcName);
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {funcName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, funcName);
            return getImpl().getTables(dbRoute, ts);
        }
    }

    /**
     * 与{@link #exitsTable}功能类似
     */
    @SdkInternal
    public static boolean exitsTableForManager(DBRoute dbRoute, String tableName) {
        DBGovern.entry();

        TraceSpan ts = Tracer.create(tracer_type, "exitsTableForManager");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"exitsTableForManager", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            // Delegates to the implementation method spelled exitsTableForManger.
            return getImpl().exitsTableForManger(dbRoute, tableName, ts);
        }
    }

    @Deprecated
    @SdkInternal
    public static String getProtoTableNameIfShardingTable(String tableName) {
        return getImpl().getProtoTableNameIfShardingTable(tableName);
    }

    @SdkInternal
    public static String getOriginalsnapTableNameIfShardingTable(String tableName) {
        return getImpl().getOriginalsnapTableNameIfShardingTable(tableName);
    }

    @SdkInternal
    public static boolean exitsIndex(DBRoute dbRoute, String tableName, String indexName) {
        DBGovern.entry();
        TraceSpan ts = Tracer.create(tracer_type, "existsIndex");
        try (TraceSpan ignored = ts;
                Auditable a = Audit.audit(audit_name, new Object[] {"existsIndex", tableName})) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            // Sharded tables are checked against the index list of their original snapshot table,
            // not the name passed in.
            if (XDB.get().isSharding(tableName)) {
                // This nested call makes its own governance check and opens its own span and audit
                // scope inside this one.
                List<IndexInfo> indexes = getIndexInfo(dbRoute, getOriginalsnapTableNameIfShardingTable(tableName));
                // 去掉分片索引名中'$'之后的后缀
                Function<String, String> unwrapIfSharding = t -> {
                    int pos = t.lastIndexOf('$');
                    if (pos != -1) {
                        return t.substring(0, pos);
                    } else {
                        return t;
                    }
                };
                // Both names are cut at the last '$' and compared ignoring case, e.g. "idx_a$3"
                // becomes "idx_a" and matches an existing "IDX_A$0"; a name without '$' is
                // compared as is.
                indexName = unwrapIfSharding.apply(indexName);
                for (IndexInfo index : indexes) {
                    if (unwrapIfSharding.apply(index.getIndexName()).equalsIgnoreCase(indexName)) {
                        return true;
                    }
                }
                return false;
            } else {
                // Non-sharded tables go straight to the implementation with the name unchanged.
                return getImpl().existsIndex(dbRoute, tableName, indexName, ts);
            }
        }
    }

    /**
     * 判断多个路由是否使用的同一个database。
     * 
     * @param dbRoutes 可多个路由
     */
    @SdkInternal
    public static boolean isUseTheSameDatabase(String... dbRoutes) {
        return getImpl().isUseTheSameDatabase(dbRoutes);
    }

    /**
     * 不支持，调用即抛出{@link UnsupportedOperationException}，请用{@link #genLongId}
     */
    @Deprecated
    @SdkInternal
    public static int genIntId(String tableName) {
        // Always throws; the message is looked up in the bos-dbengine resources with the Chinese
        // text as default.
        throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_1", "不支持genIntId，请用genLongId。", new Object[0]));
    }

    /**
     * 不支持，调用即抛出{@link UnsupportedOperationException}，请用{@link #genLongIds}
     * 
     * @param tableName 表名
     * @param size id数量
     */
    @Deprecated
    @SdkInternal
    public static int[] genIntIds(String tableName, int size) {
        throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_2", "不支持genIntIds，请用genLongIds。", new Object[0]));
    }

    /**
     * Long型主键生成方法
     */
    @SdkInternal
    public static long genLongId(String tableName) {
        // The table name is not used; the value comes from ID exactly as in genGlobalLongId.
        return ID.genLongId();
    }

    /**
     * Long型主键生成方法，一次取多个ID
     * 
     * @param count id数量
     */
    @SdkInternal
    public static long[] genLongIds(String tableName, int count) {
        // The table name is not used; count is passed to ID unchanged.
        return ID.genLongIds(count);
    }

    /**
     * 生成string类型的id
     */
    @SdkInternal
    public static String genStringId(String tableName) {
        // The table name is not used.
        return ID.genStringId();
    }

    /**
     * 生成多个string类型的id
     */
    @SdkInternal
    public static String[] genStringIds(String tableName, int count) {
        return ID.genStringIds(count);
    }

    /**
     * Long型主键生成方法
     */
    @SdkInternal
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * Long型主键生成方法，一次取多个ID
     * 
     * @param count id数量
     */
    @SdkInternal
    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    /**
     * 是否开启XDB静态分库分表数据库连接池
     */
    @SdkInternal
    public static boolean isXDBEnable() {
        // With sharding on, the answer depends on the request's account: no request context gives
        // false, and e.g. ids {"100"} with account "200" give false. With sharding off it is true
        // only when __call set an XDBImpl override on this thread.
        if (enableSharding) {
            RequestContextInfo rc = RequestContextInfo.get();
            if (rc == null) {
                return false;
            } else {
                return enableAccountIds.isEmpty() || enableAccountIds.contains(rc.getAccountId());
            }
        } else {
            BaseDB thDB = thDBImplForTest.get();
            return null != thDB && thDB instanceof XDBImpl;
        }
    }

    @SdkInternal
    public static boolean isSharded(String tableName) {
        // Depends on XDBConfig.isXDBEnabled, not on isXDBEnable above, so the account list and
        // request context play no part here.
        if (XDBConfig.isXDBEnabled()) {
            ShardingManager.get().loadShardingConfigs(false);
            ShardingConfig shardingConfig = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            // True only when a sharding config exists for the table and is enabled.
            return shardingConfig != null && shardingConfig.isEnabled();
        } else {
            return false;
        }
    }
    
    @ScriptDeprecated
    public static boolean isDatabaseSharded(String tableName) {
        if (isXDBEnable()) {
            getImpl(); // sets XDB up (XDBImpl) before its configs are loaded
            ShardingManager.get().loadShardingConfigs(false);
            MainTableConfig config = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
            // Also needs the index route to span more than one database route; an enabled config
            // with a single route gives false.
            return config != null && config.isEnabled() && config.getOptions().getIndexRoute().getDbRoutes().size() > 1;
        }

        return false;
    }

    /**
     * 判断是否开启SQL日志输出
     */
    @SdkInternal
    public static boolean isSqlOut() {
        // Answered by whichever implementation getImpl picks for this call, so the same thread can
        // see different values when that choice changes.
        return getImpl().isSqlOut();
    }

    /**
     * splitting read 是否打开，如果打开返回 true，关闭返回 false
     */
    @SdkInternal
    public static boolean isSplittingReadEnable() {
        return SplittingReadConfig.isSplittingReadEnable();
    }

    /**
     * 动态读写是否生效
     */
    @SdkInternal
    public static boolean isSplittingAutoReadWrite() {
        return SplittingReadConfig.isSplittingAutoReadWrite();
    }

    /**
     * 设置SQL日志输出
     * 
     * @param sqlOut 传入{@code true} 开启，否则关闭
     */
    @SdkInternal
    public static void setSqlOut(boolean sqlOut) {
        // Applied to the implementation picked at this moment, matching isSqlOut above.
        getImpl().setSqlOut(sqlOut);
    }

    /**
     * 设置SQL扩展的日志输出插件
     * 
     * @param sqlLogger
     */
    @SdkInternal
    public static void setSqlLogger(SqlLogger sqlLogger) {
        // Set statically on BaseDB, so it does not depend on which implementation getImpl would
        // pick.
        BaseDB.setSqlLogger(sqlLogger);
    }

    /**
     * 设置切面支持
     * 
     * @param enable true:开启切面支持
     */
    @SdkInternal
    public static void __setAccessible(boolean enable) {
        getImpl().setAccessible(enable);
    }

    /**
     * 在扩展上下文中执行tablemanagerCallable，返回其结果
     */
    @SdkInternal
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute dbRoute, boolean readOnly, Callable<T> tablemanagerCallable)
            throws Exception {
        TraceSpan ts = Tracer.create(tracer_type, "setupExtContextForUsingXdbTableManager");
        try (TraceSpan ignored = ts) {
            // The span covers only the callable's run inside the implementation's context.
            return getImpl().callWithExtContext(dbRoute, readOnly, tablemanagerCallable);
        }
    }

    /**
     * 在指定的DB实现（xdb或普通）下执行callable，结束后移除该设置
     * 
     * @param callable
     * @return T 方法返回值
     */

    @SdkInternal
    public static <T> T __call(boolean xdb, Callable<T> callable) throws Exception {
        // The override holds only while the callable runs; remove rather than restore means a
        // nested __call also clears the outer call's override.
        thDBImplForTest.set(xdb ? XDBImpl.getInstance() : DBImpl.getInstance());
        try {
            return callable.call();
        } finally {
            thDBImplForTest.remove();
        }
    }
    @SdkInternal
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        // Passed straight to TX; nothing here resets it afterwards.
        TX.__setIgnoreCheckThreadGetMaxConnectionCount(ignore);
    }
    
    public static RW rw() {
    	// Each call returns a new instance.
    	return new RWImpl();
    }

    @SdkInternal
    public static boolean isEnableSharding() {
        return DB.enableSharding;
    }

    @SdkInternal
    public static void setEnableSharding(boolean enableSharding) {
        DB.enableSharding = enableSharding;
    }

    private static BaseDB getImpl() {
        try {
            BaseDB thDB = thDBImplForTest.get();
            // A thread-local override set by __call wins. Otherwise XDBImpl is used only when
            // isXDBEnable() holds, and DBImpl in every other case. This method is behind most
            // public operations here, so the choice is made again on each call.
            BaseDB ret = null != thDB ? thDB : isXDBEnable() ? XDBImpl.getInstance() : DBImpl.getInstance();
            // Each time XDBImpl is selected, sharding configs are loaded through ShardingManager
            // before the implementation is returned.
            if (ret instanceof XDBImpl) {
                ShardingManager.get().loadShardingConfigs(false);
            }
            return ret;
        } catch (Throwable t) {
            // Only the first failure's trace text is stored; later failures are logged and thrown
            // with that same text as message but with their own throwable as cause.
            if (DB.dbImplExceptionInInitializerError == null) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                t.printStackTrace(printWriter);
                DB.dbImplExceptionInInitializerError = stringWriter.toString();
            }
            LogFactory.getLog(tracer_type).error(DB.dbImplExceptionInInitializerError, t);
            throw new RuntimeException(DB.dbImplExceptionInInitializerError, t);
        }
    }

    /**
     * 埋参数跟踪。最多保留前50个参数，总长度最多4096个字符
     * 
     * @param ts
     * @param params 参数容器
     */
    private static void traceParameter(TraceSpan ts, Object... params) {
        // Parameters are recorded only when params is non-null, tracing is active and both the DB
        // type and its parameter tag are enabled.
        if (params != null && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
                && TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
            StringBuilder s = new StringBuilder(4096);
            // Arrays over 50 elements are cut to their first 50, so 60 parameters trace as the
            // first 50 only.
            if (params.length > 50) {
                Object[] interceptParameter = Arrays.copyOf(params, 50);
                s.append(Arrays.deepToString(interceptParameter));
            } else {
                s.append(Arrays.deepToString(params));
            }
            // deepToString wraps the result in brackets, which are stripped; an empty array gives
            // "[]", so no tag is added.
            if (s.length() > 2) {
                String p = s.toString().substring(1, s.length() - 1);
                // The text is capped at 4096 characters followed by "...", e.g. a 5000-character
                // string becomes 4096 characters plus the marker.
                if (p.length() > 4096) {
                    p = p.substring(0, 4096) + "...";
                }
                ts.addTag(tracer_parameter, p);
            }
        }
    }

    /**
     * 解析Sql，如果是查询语句则将表名进行归档表后缀处理
     * 
     * @param sql 原SQL
     * @return 修改后的SQL
     */
    private static String modifyLogicArchiveTableSql(String sql, DBRoute dbRoute) {
        ArchiveRoute ar = ArchiveRoute.get();
        if (ar == null || !ar.isEffective()) { // 未设置归档标识 直接返回
            return sql;
        }
        String routeKey = dbRoute.getRouteKey();
        // Only statements on the route named in the archive flag are touched; any other route
        // passes through unchanged.
        if (!routeKey.equals(ar.getRouteKey())) { // 归档标识里的主库名称和 dbRoute不同 直接返回
            return sql;
        }
        String archiveRouteKey = ar.getArchiveRouteKey();
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
        // The comparison below uses the resolved real archive key, not the key stored in the
        // archive flag.
        archiveRouteKey = logicArchiveRoute.getRealArchiveKey();
        if (routeKey.equals(archiveRouteKey)) { // 归档组名称 和 dbRoute相同 直接返回
            return sql;
        }
        SQLStatement sqlStatement = null;
        try {
            // Parsed with the MySQL dialect whatever the route's database type, and only the first
            // statement is kept, so for multi-statement input only that first statement comes back
            // rewritten.
            List<SQLStatement> sqlStatements = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL);
            sqlStatement = sqlStatements.get(0);
        } catch (Exception e) {
            // 解析错误
            log.error("DB modifyLogicArchiveTableSql parse sql error:" + e.getMessage(), e);
        }
        // A null here means parsing failed and was logged above; in both that and the non-select
        // case the original text is returned.
        if (!(sqlStatement instanceof SQLSelectStatement)) {
            // 解析失败或不是查询语句
            return sql;
        }
        // Archive configs are loaded before the visitor applies the logic suffix to the table
        // names it finds.
        DBArchiveRuntime.get().loadArchiveConfigs(false);
        LogicArchiveTableVisitor sqlVisiter = new LogicArchiveTableVisitor(logicArchiveRoute.getLogicSuffix());
        sqlStatement.accept(sqlVisiter);
        // The statement is rendered again by the parser, so the returned text can differ in layout
        // from the input even where no table name changed.
        return SQLUtils.toSQLString(sqlStatement);
    }

    /**
     * 释放临时表
     *
     */
    private static void __releaseTemptable(List<TemptableFacade> temptableFacades) {
        // Null or empty input is a no-op.
        if (temptableFacades != null && !temptableFacades.isEmpty()) {
            // The cleaner works on its own copy, so later changes to the caller's list do not
            // affect what is cleaned.
            final List<TemptableFacade> temptableFacadeList = new ArrayList<>(temptableFacades);
            final TemptableCleaner temptableCleaner = new TemptableCleaner(temptableFacadeList);
            //先删除数据，再删除表
            temptableCleaner.cleanData();
            // Inside a transaction the table cleanup waits for a commit through the listener;
            // outside one it happens immediately.
            if (TX.inTX()) {
                TX.addCommitListener(temptableCleaner);
            } else {
                temptableCleaner.clean();
            }
        }
    }

}
