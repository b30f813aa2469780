/*
 * Inserts non-null values into an Oracle temp table with a single JDBC batch of a prepared INSERT
 * that carries append and parallel hints. It also drops a temp table by truncating it and then
 * dropping it with PURGE. Insert failures are logged and rethrown as PKTempTableException with no
 * fallback path. Drop failures are logged only when the config flag allows it, and they are always
 * rethrown.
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

public class OraclePKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(OraclePKTempTableOperator.class);

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.notSupported("temp_insert"); DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";

            // The parallel degree is 4 for 100000 values or more and 2 below that, e.g. 99999
            // values give 2.
            int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
            String sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FVERSION) VALUES(?,?)");
            if (tableWithPk) {
                // The placeholder count must match the setter indexes in the loop: three with a
                // key column, two without.
                sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
            }

            logInsertPKSelfExecuteSQL(sql, con, route);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object v : noNullValueSet) {
                    ps.setObject(1, v);
                    if (tableWithPk) {
                        // Each row gets a freshly generated long id for FPKID.
                        ps.setLong(2, ID.genLongId());
                    }
                    // The version index moves with the layout: index 3 when FPKID occupies index
                    // 2, otherwise index 2.
                    ps.setInt(tableWithPk ? 3 : 2, version);
                    ps.addBatch();
                }
                // All rows go in one batch. An empty collection executes an empty batch.
                ps.executeBatch();
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", pkTable, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail, error: " + e.getMessage(), e);
        }
    }

    @Override
    public void drop(DBRoute route, String name) {
        TX.__setRouteForceMaster(route.getRouteKey());
        // The drop runs in a new transaction under TX.requiresNew. The configured timeout covers
        // both statements, and both log options are created with false for the duration of the
        // block.
        try (TXHandle txHandle = TX.requiresNew("drop__pk_temp_table"); QueryTimeout timeout = DB.timeout(PKTempTableConfig.getDropTimeoutSecond());
             KSQLLogOption ksqlLogOption = KSQLLogOption.create(false);
             DBLogOption dbLogOption = DBLogOption.create(false)) {
            String truncateSQL = wrapDialectNoShardingSQL("TRUNCATE TABLE " + name);
            String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + name + " PURGE");
            // The truncate runs first. If it throws, the drop is never attempted and the catch
            // below handles the failure.
            DB.execute(route, truncateSQL);
            DB.execute(route, dropSQL);
        } catch (Exception ex) {
            if (PKTempTableConfig.isLogRunTimeException()) {
                log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
            }
            // The exception is rethrown whether or not it was logged.
            throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
        }
    }
}
