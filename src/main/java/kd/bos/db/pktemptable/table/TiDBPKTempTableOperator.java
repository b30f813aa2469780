/*
 * Creates, fills and probes primary-key temp tables on a MySQL-protocol database. create builds
 * one CREATE statement with the provider and runs it in its own transaction. insert sends every
 * value in a single LOAD DATA LOCAL INFILE statement, fed from an in-memory tab-separated stream
 * instead of a file. If that fails, insert uses the inherited batch insert. The load switch in
 * PKTempTableConfig is read at the start of each insert and cleared by a failed load, so one
 * failure sends every later insert to batch mode. validTable reports whether a one-row select on
 * the table succeeds.
 */
package kd.bos.db.pktemptable.table;

import com.mysql.cj.jdbc.JdbcStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBLogOption;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.urlcreator.DataSourceURLConstant;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.TiDBDialectDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiDBPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(TiDBPKTempTableOperator.class);

    private final TiDBDialectDDLSqlProvider provider = new TiDBDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            // Set before the transaction opens, so the connection that transaction takes for this
            // route already carries the force-master flag.
            TX.__setRouteForceMaster(route.getRouteKey());
            String sql = provider.getCreateTempTableSql(table, new TiDBDialectDDLSqlProvider.CreateTableOption());
            // requiresNew runs the DDL in its own transaction, apart from any caller transaction,
            // and try-with-resources ends it before the catch.
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        } catch (Exception ex) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), ex.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        //未启用load data时直接使用jdbc批量插入
        if (!PKTempTableConfig.isMysqlUseLoadInfile()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        // notSupported runs the load outside any surrounding transaction, on a connection taken
        // for the route with the write-archive check skipped.
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection conn = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            // The quoted file name is only a label carrying the row count, for example 'ids_3' for
            // three values. The driver reads the rows from the stream attached below. IGNORE skips
            // rows whose key already exists instead of failing the statement.
            String sql = wrapDialectNoShardingSQL("LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID,FVERSION)");
            if (tableWithPk) {
                // With the primary-key option, each row also gets a freshly generated long id in
                // FPKID, and the statement is marked with a with_pk comment.
                sql = wrapDialectNoShardingSQL("/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable + "(FID,FPKID,FVERSION)");
            }

            logInsertPKSelfExecuteSQL(sql, conn, route);

            // 格式：value[\tpkid]\tversion\n
            StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
            // Each value is written as its string form. With no pk, the values 7 and 8 at version
            // 2 give "7\t2\n8\t2\n".
            for (Object value : noNullValueSet) {
                sb.append(value);
                if (tableWithPk) {
                    sb.append('\t').append(ID.genLongId());
                }
                sb.append('\t').append(version);
                sb.append('\n');
            }

            // Removes the trailing newline, so the example becomes "7\t2\n8\t2". For an empty set
            // the builder stays empty and the load runs with an empty stream.
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            try (Statement stmt = conn.createStatement();
                 ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                // The statement is unwrapped to the JDBC driver's own class, chosen by the
                // configured driver generation. Either one takes the stream as the local-infile
                // source.
                if (DataSourceURLConstant.isTiDBUseDriver5()) {
                    com.kingdee.tidb.mysql.jdbc.Statement js = stmt.unwrap(com.kingdee.tidb.mysql.jdbc.Statement.class);
                    js.setLocalInfileInputStream(bis);
                } else {
                    JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                    js.setLocalInfileInputStream(bis);
                }

                stmt.execute(sql);
            }
        } catch (Exception ex) {
            // Any exception here clears the global load-infile switch, so this call and every
            // later insert use the inherited batch path.
            log.warn("TiDB use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        // Runs in a new transaction with both SQL logs off. Any exception, including a missing
        // table or a lost connection, makes the method return false.
        try (TXHandle txHandle = TX.requiresNew("valid_tmp_table");
             KSQLLogOption ignored = KSQLLogOption.create(false);
             DBLogOption ignored2 = DBLogOption.create(false)) {
            // The handler ignores the result. Only whether the query runs matters, and LIMIT 1
            // keeps the probe to a single row.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), resultSet -> null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
