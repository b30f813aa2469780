/*
 * SQL Server operator that only changes insert. Ids are sent in chunks, each a multi-row INSERT
 * whose statement is prepared again only when the chunk size changes. The first failure turns bulk
 * off in the shared config, so this and every later call use the common batch insert.
 */
package kd.bos.db.pktemptable.table;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL Server: with bulk on, the ids go in multi-row INSERTs of up to 2000 parameters (the server
 * takes 2100 a statement and 1000 rows a VALUES list); if one fails, bulk is switched off and
 * the batch insert runs.
 */
public class SQLServerPKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(SQLServerPKTempTableOperator.class);

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        if (!PKTempTableConfig.isSqlServerUseBulk()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        String pkTable = table.getName();
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            // 666 rows of 3 parameters make 1998; 1000 rows of 2 make 2000. Both stay within 2000
            // parameters and 1000 rows.
            int rows = tableWithPk ? 666 : 1000;
            Iterator<?> values = noNullValueSet.iterator();
            List<Object> params = new ArrayList<>(2000);
            // -1 matches no real chunk size, so the first chunk always prepares a statement.
            int chunkSize = -1;
            PreparedStatement ps = null;
            try {
                while (values.hasNext()) {
                    // One parameter list is reused for every chunk.
                    params.clear();
                    int n = 0;
                    for (; n < rows && values.hasNext(); n++) {
                        params.add(values.next());
                        if (tableWithPk) {
                            params.add(ID.genLongId());
                        }
                        params.add(version);
                    }
                    // For 2500 ids without FPKID, the chunks are 1000, 1000 and 500, so only two
                    // statements are prepared.
                    if (n != chunkSize) {
                        if (ps != null) {
                            ps.close();
                        }
                        // repeat(n) puts a comma before every row, and substring(1) drops the
                        // first one; n = 2 gives "(?,?),(?,?)".
                        String row = tableWithPk ? ",(?,?,?)" : ",(?,?)";
                        // The leading comment carries the total id count, not the chunk's.
                        String sql = wrapNoShardingSQL("/*ids_" + noNullValueSet.size() + "*/INSERT INTO " + pkTable
                                + (tableWithPk ? "(FID,FPKID,FVERSION)" : "(FID,FVERSION)") + " VALUES" + row.repeat(n).substring(1));
                        logInsertPKSelfExecuteSQL(sql, con, route);
                        ps = con.prepareStatement(sql);
                        chunkSize = n;
                    }
                    for (int i = 0; i < params.size(); i++) {
                        // JDBC parameters count from 1.
                        ps.setObject(i + 1, params.get(i));
                    }
                    ps.executeUpdate();
                }
            } finally {
                // Closes the last prepared statement even when a chunk fails.
                if (ps != null) {
                    ps.close();
                }
            }
        } catch (Exception ex) {
            log.warn("SQL Server use bulk insert {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // The switch is shared, so bulk stays off for every later insert until the config is
            // set again.
            PKTempTableConfig.setSqlServerUseBulk(false);
            super.insert(route, table, noNullValueSet, version);
        }
    }
}
