/*
 * Creates and fills primary-key temp tables on a database reached through a driver that supports
 * COPY FROM STDIN. create gets a list of DDL statements from the provider, shaped by the current
 * config options, and runs them in one new transaction. insert writes comma-separated rows in
 * chunks of 500000 and streams each chunk through copyIn. copyIn turns autocommit on for one copy
 * and restores the old setting afterwards, through ConnectionAutoCommitResetter. If a copy fails,
 * insert passes the values left after the last committed chunk to the inherited batch insert.
 */
package kd.bos.db.pktemptable.table;

import cn.com.vastbase.copy.CopyManager;
import cn.com.vastbase.core.BaseConnection;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.VastbaseDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VastbasePKTempTableOperator extends CommonPKTempTableOperator {

    private static final Logger log = LoggerFactory.getLogger(VastbasePKTempTableOperator.class);

    private final VastbaseDDLSqlProvider provider = new VastbaseDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        try {
            TX.__setRouteForceMaster(route.getRouteKey());
            // The config is read on every create, so a changed option applies to the next table
            // created. The list may hold more than one statement, depending on the index and pk
            // options.
            boolean withIndex = PKTempTableConfig.isTempWithIndex();
            boolean withPk = PKTempTableConfig.isTableCreateWithPk();
            int bigStringLength = PKTempTableConfig.getBigStringLength();
            int pkStringLength = PKTempTableConfig.getPkStringLength();
            List<String> sqlList = provider.getCreateTempTableSql(table, withIndex, withPk, bigStringLength, pkStringLength);
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                // Statements run in list order inside one transaction. The first one that throws
                // ends the loop, and the catch wraps and rethrows its exception.
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception ex) {
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), ex.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        String pkTable = table.getName();
        TX.__setRouteForceMaster(route.getRouteKey());
        // Each copy commits at once, so a fallback inserts only the values after the copied ones.
        int copied = 0;
        try (TXHandle txHandle = TX.requiresNew("temp_insert");
             DelegateConnection conn = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {

            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            // Fields are split on commas and rows on line breaks, so a value's string form must
            // hold neither. Rows are "value,version", or "value,pkid,version" with the pk option.
            String sql = wrapDialectNoShardingSQL("COPY " + pkTable + "(FID,FVERSION) FROM STDIN DELIMITER AS ','");
            if (tableWithPk) {
                sql = wrapDialectNoShardingSQL("/*with_pk*/COPY " + pkTable + "(FID,FPKID,FVERSION) FROM STDIN DELIMITER AS ','");
            }

            logInsertPKSelfExecuteSQL(sql, conn, route);

            // Example: 1,200,000 values are copied at 500000 and 1000000 inside the loop, and the
            // last 200000 after it.
            int batchSize = 500000;
            // Sized at about 19 characters per row, for at most one chunk.
            StringBuilder sb = new StringBuilder(Math.min(noNullValueSet.size(), batchSize) * 19);
            int idx = 0;
            long copyCount = 0L;
            boolean executeCopyIn = false;
            long startTime = System.currentTimeMillis();
            for (Object value : noNullValueSet) {
                sb.append(value);
                if (tableWithPk) {
                    sb.append(',').append(ID.genLongId());
                }
                sb.append(',').append(version);
                sb.append("\n");
                // Marks that the builder holds rows not yet copied. It is cleared after each
                // chunk, so a size that is an exact multiple, such as 1,000,000, sends no empty
                // trailing copy.
                executeCopyIn = true;
                idx++;

                if (idx % batchSize == 0) {
                    // Drops the trailing newline before sending.
                    sb.setLength(sb.length() - 1);
                    copyCount += copyIn(sb, sql, conn);
                    // Updated only after copyIn returns, so it counts only values whose chunk
                    // committed.
                    copied = idx;
                    executeCopyIn = false;
                    sb = new StringBuilder(Math.min(noNullValueSet.size(), batchSize) * 19);
                }
            }

            // Sends the final partial chunk, if one exists.
            if (executeCopyIn) {
                sb.setLength(sb.length() - 1);
                copyCount += copyIn(sb, sql, conn);
            }
            // copyCount adds up the row counts the driver reports for each copy.
            if (log.isInfoEnabled()) {
                log.info("TempTable {} use copy insert succeed, cost ={}ms, copyCount = {}, toInsertCount = {}",
                        pkTable, (System.currentTimeMillis() - startTime), copyCount, noNullValueSet.size());
            }
        } catch (Exception ex) {
            // If the second chunk of 1,200,000 fails, copied is 500000 and the fallback inserts
            // the last 700000. The slice relies on the collection giving the same order in the
            // ArrayList copy as in the loop.
            log.warn("Vastbase use copy in {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            // Unlike TiDB, a failure here does not disable COPY for later calls. Only this call
            // falls back to batch insert, for the values no copy committed.
            super.insert(route, table, new ArrayList<>(noNullValueSet).subList(copied, noNullValueSet.size()), version);
        }
    }

    /**
     * Returns the row count reported by the driver's CopyManager. Resources close in reverse
     * order: the stream first, then the resetter restores autocommit.
     */
    private long copyIn(StringBuilder sb, String sql, DelegateConnection conn) throws Exception {
        try (ConnectionAutoCommitResetter ignored = ConnectionAutoCommitResetter.currentAutoCommit(conn, true);
             ByteArrayInputStream bis = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            // CopyManager works on the driver's own connection, so the delegate is unwrapped to
            // BaseConnection.
            BaseConnection baseConn = conn.unwrap(BaseConnection.class);
            CopyManager mgr = new CopyManager(baseConn);
            return mgr.copyIn(sql, bis);
        }
    }

    /**
     * Sets a connection's autocommit to the requested value for the length of a try-with-resources
     * block, and puts the earlier value back on close.
     */
    public static class ConnectionAutoCommitResetter implements AutoCloseable {

        private final DelegateConnection connection;
        private final boolean autoCommit;

        private ConnectionAutoCommitResetter(final DelegateConnection connection,
                                             final boolean currentAutoCommit) throws SQLException {
            this.connection = connection;
            // The current value must be read before the new one is set. Otherwise close would
            // restore the requested value instead of the earlier one.
            this.autoCommit = connection.getAutoCommit();
            connection.__setAutoCommit(currentAutoCommit);
        }

        public static ConnectionAutoCommitResetter currentAutoCommit(final DelegateConnection conn,
                                                                     final boolean currentAutoCommit) throws SQLException {
            return new ConnectionAutoCommitResetter(conn, currentAutoCommit);
        }

        @Override
        public void close() throws Exception {
            if (this.connection != null) {
                this.connection.__setAutoCommit(this.autoCommit);
            }
        }
    }
}
