/*
 * PostgreSQL operator, also used by DM for table creation through the static create with another
 * provider. The provider's DDL runs in one new transaction on the master. Inserts can stream the
 * ids as COPY text into the driver's copy API outside the caller's transaction. Any COPY failure
 * falls back to the common batch insert. The probe runs in its own transaction.
 */
package kd.bos.db.pktemptable.table;

import java.io.StringReader;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBLogOption;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.KsqlDDLSqlProvider;
import kd.bos.db.pktemptable.table.ddl.PostgreSQLDDLSqlProvider;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KSQLLogOption;

import org.postgresql.PGConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL: UNLOGGED tables when configured, ids loaded with COPY FROM STDIN when configured
 * (batch insert if the COPY fails), LIMIT in the probe.
 */
public class PostgreSqlPKTempTableOperator extends CommonPKTempTableOperator {
    private static final Logger log = LoggerFactory.getLogger(PostgreSqlPKTempTableOperator.class);

    /**
     * Provides the PostgreSQL DDL for the instance create.
     */
    private final PostgreSQLDDLSqlProvider provider = new PostgreSQLDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        create(route, table, provider);
    }

    /**
     * Runs the provider's statements in one new transaction on the master.
     */
    static void create(DBRoute route, InnerPKTempTable table, KsqlDDLSqlProvider provider) {
        try {
            // Pins the route to the master before the new transaction opens, so the DDL runs on
            // the read-write instance.
            TX.__setRouteForceMaster(route.getRouteKey());
            // Reads the config on every call, so setting changes apply to the next table created.
            List<String> sqlList = provider.getCreateTempTableSql(table, PKTempTableConfig.isTempWithIndex(), PKTempTableConfig.isTableCreateWithPk(),
                    PKTempTableConfig.getBigStringLength(), PKTempTableConfig.getPkStringLength());
            // The statements run in a transaction of their own, apart from any transaction of the
            // caller.
            try (TXHandle txHandle = TX.requiresNew("temp_create")) {
                for (String sql : sqlList) {
                    DB.execute(route, sql);
                }
            }
        } catch (Exception e) {
            // The failure is logged here and rethrown with its cause, so callers see one exception
            // type.
            log.warn("Create PKTempTable:{} fail,msg: {}", table.getName(), e.getMessage());
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        // With COPY off, the common batch insert does all the work.
        if (!PKTempTableConfig.isPgUseCopyIn()) {
            super.insert(route, table, noNullValueSet, version);
            return;
        }
        String pkTable = table.getName();
        logInsertStack(route.getRouteKey(), noNullValueSet.size());
        TX.__setRouteForceMaster(route.getRouteKey());
        // notSupported keeps the COPY out of the caller's transaction; the connection is taken for
        // the route's key on the master.
        try (TXHandle txHandle = TX.notSupported("temp_insert");
             DelegateConnection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
            // The column list must match the fields written per row below: FID, then FPKID if
            // present, then FVERSION.
            String sql = wrapDialectNoShardingSQL("COPY " + pkTable + (tableWithPk ? "(FID,FPKID,FVERSION)" : "(FID,FVERSION)") + " FROM STDIN");
            logInsertPKSelfExecuteSQL(sql, con, route);
            // Text format: tab between fields, one row a line, backslash escapes.
            StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
            for (Object value : noNullValueSet) {
                String s = String.valueOf(value);
                if (value instanceof String) {
                    // Backslash is escaped first so the escapes added after it are not doubled. A
                    // string holding a real tab becomes a backslash followed by t. Non-strings go
                    // through String.valueOf, so a Long 42 is written as 42.
                    s = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
                }
                sb.append(s);
                if (tableWithPk) {
                    // Each row gets a fresh generated key.
                    sb.append('\t').append(ID.genLongId());
                }
                // Without FPKID, id 42 at version 3 gives the line "42\t3\n".
                sb.append('\t').append(version).append('\n');
            }
            // The whole text is built in memory, then handed to the driver's CopyManager in one
            // call.
            con.unwrap(PGConnection.class).getCopyAPI().copyIn(sql, new StringReader(sb.toString()));
        } catch (Exception ex) {
            // Unlike SQL Server, COPY stays switched on, so the next insert tries it again.
            log.warn("PostgreSQL use copy in {} fail,will use batch insert . fail msg={}", pkTable, ex.getMessage());
            super.insert(route, table, noNullValueSet, version);
        }
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        // The probe runs in its own new transaction, so the error from a missing table stays out
        // of the caller's transaction.
        try (TXHandle txHandle = TX.requiresNew("valid_tmp_table");
             KSQLLogOption ignored = KSQLLogOption.create(false);
             DBLogOption ignored2 = DBLogOption.create(false)) {
            // Only success matters; the result is discarded.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), rs -> null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
