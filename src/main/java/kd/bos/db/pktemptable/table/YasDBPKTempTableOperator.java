/*
 * Fills primary-key temp tables with one JDBC batch of parameterized inserts, run outside the
 * caller's transaction. The inserts carry append and parallel hints. Drops a table by truncating
 * it and then dropping it with PURGE, in a new transaction with a config timeout and SQL logging
 * off. Both operations wrap any failure in PKTempTableException. Unlike other paths in this
 * package, insert has no fallback.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBLogOption;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;
import kd.bos.xdb.QueryTimeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YasDBPKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(YasDBPKTempTableOperator.class);

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection conn = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";

            // Sets parallel degree 4 from 100000 rows up, and 2 below that. For example, 99999
            // rows get 2.
            int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
            String sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FVERSION) VALUES(?,?)");
            if (tableWithPk) {
                sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
            }

            logInsertPKSelfExecuteSQL(sql, conn, route);

            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object v : noNullValueSet) {
                    ps.setObject(1, v);
                    if (tableWithPk) {
                        ps.setLong(2, ID.genLongId());
                    }
                    // The version's parameter index shifts with the pk option. With pk, the value
                    // is 1, the id 2 and the version 3. Without pk, the version is 2.
                    ps.setInt(tableWithPk ? 3 : 2, version);
                    ps.addBatch();
                }
                // The whole set goes to the database as one batch.
                ps.executeBatch();
            }
        } catch (Exception ex) {
            log.warn("Insert data in {} fail.msg={}", pkTable, ex.getMessage());
            throw new PKTempTableException("Insert data in temptable fail, error: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.requiresNew("drop__pk_temp_table");
             QueryTimeout q = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());
             KSQLLogOption ignored = KSQLLogOption.create(false);
             DBLogOption ignored2 = DBLogOption.create(false)) {
            String truncateSQL = wrapDialectNoShardingSQL("TRUNCATE TABLE " + name);
            String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + name + " PURGE");
            // The table is truncated before it is dropped. If the truncate throws, the drop is not
            // attempted and the exception is rethrown.
            DB.execute(route, truncateSQL);
            DB.execute(route, dropSQL);
        } catch (Exception ex) {
            // The config flag controls only the warning. The exception is always rethrown.
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            }
            throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
        }
    }
}
