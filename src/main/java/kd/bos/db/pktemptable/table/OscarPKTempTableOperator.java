/*
 * Inserts non-null values into an Oscar temp table with a single JDBC batch of a prepared INSERT
 * that carries append and parallel hints. All other operations come from
 * CommonPKTempTableOperator. Failures are logged and rethrown as PKTempTableException, with no
 * fallback to another insert path.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OscarPKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(OscarPKTempTableOperator.class);

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            String sizeComment = "/*ids_" + noNullValueSet.size() + "*/";

            // The parallel degree is 4 at 100000 values or more and 2 otherwise.
            int parallel = noNullValueSet.size() >= 100000 ? 4 : 2;
            String sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FVERSION) VALUES(?,?)");
            if (tableWithPk) {
                // The column list and placeholders must match the setters below: FID, FPKID,
                // FVERSION with a key column, otherwise FID, FVERSION.
                sql = wrapDialectNoShardingSQL(sizeComment + "INSERT INTO /*+ append parallel(" + parallel + ")*/ " + pkTable + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
            }

            logInsertPKSelfExecuteSQL(sql, con, route);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object v : noNullValueSet) {
                    ps.setObject(1, v);
                    if (tableWithPk) {
                        ps.setLong(2, ID.genLongId());
                    }
                    // The version goes to index 3 when a generated FPKID takes index 2, otherwise
                    // to index 2.
                    ps.setInt(tableWithPk ? 3 : 2, version);
                    ps.addBatch();
                }
                // The whole collection is sent as one batch, so an empty collection executes an
                // empty batch.
                ps.executeBatch();
            }
        } catch (Exception e) {
            log.warn("Insert data in {} fail.msg={}", pkTable, e.getMessage());
            throw new PKTempTableException("Insert data in temptable fail, error: " + e.getMessage(), e);
        }
    }


}
