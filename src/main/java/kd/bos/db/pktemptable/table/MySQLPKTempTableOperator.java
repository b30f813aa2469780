/*
 * MySQL variant of the temp-table operator: create runs one dialect DDL statement, and validTable
 * probes with LIMIT 1. insert streams tab-separated rows into LOAD DATA LOCAL INFILE when config
 * and the route allow it, and otherwise falls back to the parent's batched INSERT. Drop, truncate,
 * delete and exist are inherited unchanged.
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
import kd.bos.db.pktemptable.table.ddl.MySQLDialectDDLSqlProvider;
import kd.bos.db.pktemptable.utils.DBFeaturesUtils;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;

import org.mariadb.jdbc.MariaDbStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLPKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(MySQLPKTempTableOperator.class);

    private final MySQLDialectDDLSqlProvider provider = new MySQLDialectDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            // A single statement built with default CreateTableOption values; unlike the parent,
            // no index or length settings are read from config here.
            String sql = provider.getCreateTempTableSql(table, new MySQLDialectDDLSqlProvider.CreateTableOption());
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                DB.execute(route, sql);
            }
        } catch (Exception e) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        // 启用load infile时使用,失败则关闭并回退为批量插入
        if (PKTempTableConfig.isMysqlUseLoadInfile() && DBFeaturesUtils.supportedLoadDataInfile(route)) {
            logInsertStack(route.getRouteKey(), noNullValueSet.size());
            TX.__setRouteForceMaster(route.getRouteKey());
            try (
                    TXHandle txHandle = TX.notSupported("temp_insert");
                    DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
            ) {
                boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
                // No file is read from disk: the quoted name only carries the row count, and the
                // rows come from the input stream attached below. IGNORE makes MySQL skip rows
                // that clash on a unique key instead of failing.
                String sql = wrapDialectNoShardingSQL("LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable +
                        "(FID,FVERSION)");
                if (tableWithPk) {
                    sql = wrapDialectNoShardingSQL("/*with_pk*/LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size() + "' IGNORE INTO TABLE " + pkTable +
                            "(FID,FPKID,FVERSION)");
                }
                // 自己写入的fIds
                logInsertPKSelfExecuteSQL(sql, con, route);
                // Each row is value, optional generated FPKID and version, separated by tabs, with
                // one row per line, e.g. value 42 at version 3 without PK gives 42\t3.
                StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                for (Object value : noNullValueSet) {
                    sb.append(value);
                    if (tableWithPk) {
                        sb.append('\t').append(ID.genLongId());
                    }
                    sb.append('\t').append(version);
                    sb.append('\n');
                }
                // Drops the trailing newline; an empty collection leaves an empty stream.
                if (sb.length() > 0) {
                    sb.setLength(sb.length() - 1);
                }
                try (
                        Statement stmt = con.createStatement();
                ) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                    // Config picks which driver's statement class to unwrap; the stream must be
                    // attached before execute so the driver can supply it when the server asks for
                    // the local file.
                    if (DataSourceURLConstant.isUseMariaDbDriver()) {
                        MariaDbStatement mps = stmt.unwrap(MariaDbStatement.class);
                        mps.setLocalInfileInputStream(bis);
                    } else {
                        JdbcStatement js = stmt.unwrap(JdbcStatement.class);
                        js.setLocalInfileInputStream(bis);
                    }
                    stmt.execute(sql);
                }
            } catch (Exception ex) {
                // Any failure turns LOAD DATA off in the shared config, so later inserts go
                // straight to batch insert, and the current values are then inserted through the
                // parent.
                log.warn("MySQL use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
                PKTempTableConfig.setMysqlUseLoadInfile(false);
                super.insert(route, table, noNullValueSet, version);
            }
        } else {
            super.insert(route, table, noNullValueSet, version);
        }


    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        try (
                TXHandle txHandle = TX.requiresNew("valid_tmp_table");
                KSQLLogOption ignored2 = KSQLLogOption.create(false);
                DBLogOption ignored3 = DBLogOption.create(false);) {
            // Same probe as the parent, but with MySQL LIMIT 1 syntax, and failures are not
            // logged.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), rs -> null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
