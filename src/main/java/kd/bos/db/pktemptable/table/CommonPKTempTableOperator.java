/*
 * Creates, drops, truncates, fills and probes primary-key temp tables through the platform DB
 * layer, running each statement inside its own transaction scope. The create, drop, truncate,
 * insert and delete methods first force the route to the master with TX.__setRouteForceMaster and
 * then open that scope. Table shape (primary-key column, index, string lengths) and the insert
 * batch size come from PKTempTableConfig, so insert builds its column list from the same setting
 * that create used. Failures are logged and mostly rethrown as PKTempTableException; validTable
 * turns them into false.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBLogOption;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.KsqlDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 子类需要做的语句需要复写相关的父类方法
 */

public class CommonPKTempTableOperator implements PKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(CommonPKTempTableOperator.class);
    /**
     * The templates are wrapped with the no-sharding hint once, at class load; String.format fills
     * %s with the table name on each call.
     */
    protected static final String DROP_TABLE_SQL = wrapNoShardingSQL("DROP TABLE %s");
    protected static final String TRUNCATE_TABLE_SQL = wrapNoShardingSQL("TRUNCATE TABLE %s");

    private final KsqlDDLSqlProvider ksqlDDLSqlProvider = new KsqlDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            boolean withIndex = PKTempTableConfig.isTempWithIndex();
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            int bigStringLength = PKTempTableConfig.getBigStringLength();
            int pkStringLength = PKTempTableConfig.getPkStringLength();
            // The provider can return several statements; they run in list order inside one
            // requiresNew transaction, apart from any caller transaction.
            List<String> sqlList = ksqlDDLSqlProvider.getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void drop(DBRoute route, InnerPKTempTable table) {
        drop(route, table.getName());
    }

    @Override
    public void drop(DBRoute route, String name) {
        // This call sits outside the try, so an exception here propagates as is instead of being
        // wrapped in PKTempTableException.
        TX.__setRouteForceMaster(route.getRouteKey());
        // The resources give a fresh transaction, a drop timeout taken from config, and KSQL and
        // DB statement logging switched off while the DROP runs.
        try (
                TXHandle txHandle = TX.requiresNew("drop__pk_temp_table");
                QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());
                KSQLLogOption ignored2 = KSQLLogOption.create(false);
                DBLogOption ignored3 = DBLogOption.create(false);) {

            DB.execute(route, String.format(DROP_TABLE_SQL, name));

        } catch (Exception ex) {
            // Only the log line is optional; the exception is always rethrown.
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            }
            throw new PKTempTableException("Drop UnPoolTempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void truncate(DBRoute route, InnerPKTempTable table) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (
                TXHandle txHandle = TX.requiresNew("truncate_pk_temp_table");
                QueryTimeout ignored1 = DB.timeout(PKTempTableConfig.getTruncateTimeoutSecond());
        ) {

            DB.execute(route, String.format(TRUNCATE_TABLE_SQL, table.getName()));
        } catch (Exception ex) {
            log.warn("Truncate PKTempTable fail,msg: {}", ex.getMessage());
            throw new PKTempTableException("Drop PKTempTable fail." + ex.getMessage(), ex);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        TX.__setRouteForceMaster(route.getRouteKey());
        String tableName = table.getName();
        // For a large input this may log the caller stack before any row is written.
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        // notSupported runs the inserts outside any caller transaction, on a connection obtained
        // without the write-archive check.
        try (
                TXHandle txHandle = TX.notSupported("temp_insert");
                DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
        ) {
            boolean tableWithPK = PKTempTableConfig.isTableCreateWithPk();
            String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";
            String sql = wrapNoShardingSQL(sizeComment + "INSERT INTO " + tableName + "(FID,FVERSION)" + " VALUES(?,?)");
            // With primary keys enabled, each row also gets a generated long id in FPKID, which
            // moves the version parameter from position 2 to 3.
            if (tableWithPK) {
                sql = wrapNoShardingSQL(sizeComment + "INSERT INTO " + tableName + "(FID,FPKID,FVERSION)" + " VALUES(?,?,?)");
            }
            // 自己写入的fIds
            logInsertPKSelfExecuteSQL(sql, con, route);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                int count = 0;
                int batchCount = PKTempTableConfig.getBatchInsertCount();
                DBType dbType = DB.getDBType(route);
                // YasDB 批量大小上限为32767
                if (batchCount > 32767 && dbType == DBType.YasDB) {
                    batchCount = 32767;
                }

                for (Object v : noNullValueSet) {
                    ps.setObject(1, v);
                    if (tableWithPK) {
                        ps.setLong(2, ID.genLongId());
                    }
                    ps.setInt(tableWithPK ? 3 : 2, version);
                    ps.addBatch();
                    // Worked example: batchCount 1000 and 2500 values flush after rows 1000 and
                    // 2000, and the last 500 are sent by the check below; with exactly 2000 values
                    // that check is false and no empty batch runs. An empty collection executes
                    // nothing.
                    if (++count % batchCount == 0) {
                        ps.executeBatch();
                    }
                }
                if (count % batchCount != 0) {
                    ps.executeBatch();
                }
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", tableName, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail, error: " + e.getMessage(), e);
        }
    }

    @Override
    public int delete(DBRoute route, InnerPKTempTable table, Set<Integer> deleteVersionList) {
        // Null or empty input returns 0 before the route is forced or any SQL is built.
        if (deleteVersionList == null || deleteVersionList.isEmpty()) {
            return 0;
        }
        TX.__setRouteForceMaster(route.getRouteKey());
        String tableName = table.getName();
        try (
                TXHandle txHandle = TX.notSupported("temp_delete");
        ) {
            StringBuilder builder = new StringBuilder("DELETE FROM ");
            builder.append(tableName).append(" WHERE FVERSION IN (");
            // Versions are inlined as literals in set iteration order, e.g. {3, 7} gives DELETE
            // FROM t WHERE FVERSION IN (3,7).
            List<String> ins = new ArrayList<>(deleteVersionList.size());
            for (Integer v : deleteVersionList) {
                ins.add(String.valueOf(v));
            }
            //版本预期不允许超过2000
            if (ins.size() > 2000) {
                // More than 2000 versions only logs a warning with a stack trace; the statement
                // still runs.
                log.warn("PKTempTable delete version is over 2000,what happen.", new Throwable("PKTempTable delete version is over 2000."));
            }
            builder.append(String.join(",", ins));
            builder.append(")");
            return DB.update(route, builder.toString());
        } catch (Exception e) {
            log.warn("Delete data in {} fail.msg={}", tableName, e.getMessage());
            // Unlike the other methods, the original exception is rethrown unwrapped.
            throw e;
        }
    }


    @Override
    public boolean exist(DBRoute route, String tableName) {
        return DB.exitsTable(route, tableName);
    }

    protected static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    protected static String wrapDialectNoShardingSQL(String sql) {
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try (
                TXHandle txHandle = TX.requiresNew("valid_tmp_table");
                KSQLLogOption ignored2 = KSQLLogOption.create(false);
                DBLogOption ignored3 = DBLogOption.create(false);) {
            // Reads at most one row and ignores the result; only whether the query succeeds
            // matters. Any exception yields false, not just a missing table.
            DB.query(route, "SELECT TOP 1 1 FROM " + tableName, rs -> null);
            return true;
        } catch (Exception ex) {
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Valid table exist,ignored exception when table not exist;msg={}", ex.getMessage());
            }
            return false;
        }
    }

    /**
     * The statement is registered on the connection with addWrited on every call; it is printed
     * only when DB SQL output is on and info logging is enabled.
     */
    protected static void logInsertPKSelfExecuteSQL(String sql, DelegateConnection con, DBRoute route) {
        con.addWrited(sql);
        if (DB.isSqlOut()) {
            String dbLogTag = DB.isXDBEnable() ? "temp-in-xdb " : "temp-in-db ";
            StringBuilder msg = new StringBuilder(dbLogTag)
                    .append("----sql@").append(route.getRouteKey()).append("->").append(con.getRouteKey()).append("#con").
                            append(con.id()).append("----\r\n").append(sql);
            if (log.isInfoEnabled()) {
                //capture log
                log.info(msg.toString());
            }
        }
    }

    protected void logInsertStack(String routeKey, int size) {
        //判断log输出阈值,0 或 负数 不输出
        int threshold = PKTempTableConfig.getLogStackThreshold();
        // A threshold of 0 or less turns this off; with threshold 10000, an input of 10000 values
        // logs at error level with a new Throwable so the caller stack is recorded.
        if (threshold > 0 && size >= threshold) {
            Throwable throwable = new Throwable("LogInsertPKTempTablePksStack: " + size);
            log.error("LogPKTempTableCallerStack: routeKey: {}, size: {}", routeKey, size, throwable);
        }

    }
}
