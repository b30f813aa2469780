/*
 * Loads a collection of non-null values into a named temp table on OceanBase by streaming
 * tab-separated rows built in memory through the driver's LOAD DATA LOCAL INFILE. When the config
 * flag is off it defers to the inherited batch insert. When the load throws, it logs, turns the
 * flag off for the whole process and retries with the inherited insert, so every later call skips
 * the load path. Each row holds the value, a generated long id when tables are created with a
 * primary key column, and the version.
 */
package kd.bos.db.pktemptable.table;

import com.oceanbase.jdbc.OceanBaseStatement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OceanBasePKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(OceanBasePKTempTableOperator.class);

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        String pkTable = table.getName();
        if (!PKTempTableConfig.isOceanBaseUseLoadInfile()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            String sql = wrapDialectNoShardingSQL("/*+ PARALLEL(4) load_batch_size(500) APPEND */LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                    + "' INTO TABLE " + pkTable + "(FID,FVERSION)");
            // The column list must match the field order written by the loop below: FID, FPKID,
            // FVERSION with a key column, otherwise FID, FVERSION.
            if (tableWithPk) {
                sql = wrapDialectNoShardingSQL("/*+ PARALLEL(4) load_batch_size(500) APPEND */LOAD DATA LOCAL INFILE 'ids_" + noNullValueSet.size()
                        + "' INTO TABLE " + pkTable + "(FID,FPKID,FVERSION)");
            }


            logInsertPKSelfExecuteSQL(sql, con, route);
            // tab-separated rows, one per line, fed as the local infile content
            StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
            for (Object value : noNullValueSet) {
                sb.append(value);
                if (tableWithPk) {
                    // Each row gets its own freshly generated id for FPKID.
                    sb.append('\t').append(ID.genLongId());
                }
                sb.append('\t').append(version);
                sb.append('\n');
            }
            // drop the trailing newline
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            try (Statement stmt = con.createStatement();
                 OceanBaseStatement obStmt = stmt.unwrap(OceanBaseStatement.class)) {
                // The whole payload is held in memory as UTF-8 bytes before the load starts.
                ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
                obStmt.setLocalInfileInputStream(bis);
                stmt.execute(sql);
            }
        } catch (Exception ex) {
            log.warn("OceanBase use load data infile {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // This disables the load path for all later inserts, not just this table, before
            // falling back for the current rows.
            PKTempTableConfig.setOceanBaseUseLoadInfile(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }
}
