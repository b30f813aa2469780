/*
 * Creates, empties by version and probes PK temp tables on ClickHouse; everything else comes from
 * the common operator. Each statement is wrapped by wrapDialectNoShardingSQL so it runs as
 * written. Create and delete first pin the route to its master.
 */
package kd.bos.db.pktemptable.table;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBLogOption;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.TX;
import kd.bos.ksql.shell.KSQLLogOption;

/**
 * ClickHouse: MergeTree tables sorted by version and id, deletes as mutations, LIMIT in the probe.
 */
public class ClickHouseSqlPKTempTableOperator extends CommonPKTempTableOperator {

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        // Pins the route to the master so the DDL goes to the read-write instance.
        TX.__setRouteForceMaster(route.getRouteKey());
        // Only LONG tables get Int64 ids; every other type stores FID as String, so no length
        // settings apply here.
        String fid = table.getType() == PKTempTableType.LONG ? "Int64" : "String";
        // FPKID exists only when the config says so, and inserts must use the same column list.
        String pk = PKTempTableConfig.isTableCreateWithPk() ? ", FPKID Int64" : "";
        try {
            DB.execute(route, wrapDialectNoShardingSQL("CREATE TABLE " + table.getName() + "(FID " + fid + pk
                    + ", FVERSION Int32) ENGINE=MergeTree() ORDER BY (FVERSION, FID)"));
        } catch (Exception e) {
            throw new PKTempTableException("Create PKTempTable:" + table.getName() + "fail,msg: " + e.getMessage(), e);
        }
    }

    @Override
    public int delete(DBRoute route, InnerPKTempTable table, Set<Integer> deleteVersionList) {
        if (deleteVersionList == null || deleteVersionList.isEmpty()) {
            return 0;
        }
        TX.__setRouteForceMaster(route.getRouteKey());
        // Builds one placeholder per version; for three versions it gives "?,?,?". The empty check
        // above keeps repeat from getting -1.
        String marks = "?" + ",?".repeat(deleteVersionList.size() - 1);
        return DB.update(route, wrapDialectNoShardingSQL("ALTER TABLE " + table.getName() + " DELETE WHERE FVERSION IN (" + marks + ")"),
                deleteVersionList.toArray());
    }

    @Override
    public boolean validTable(DBRoute route, String tableName) {
        // Logging is switched off in both layers so that probing a missing table leaves no error
        // log. Any exception then just means the table cannot be read.
        try (KSQLLogOption ignored = KSQLLogOption.create(false);
             DBLogOption ignored2 = DBLogOption.create(false)) {
            // The rows are ignored; only whether the query runs matters.
            DB.query(route, wrapDialectNoShardingSQL("SELECT 1 FROM " + tableName + " LIMIT 1"), rs -> null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
