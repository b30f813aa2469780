/*
 * Keeps the registry table T_PKTEMP_META, which pairs each temp table name with its creation time
 * so that old tables can be found and cleared. initMetaTable prepares the registry on a route. On
 * ClickHouse it creates a MergeTree table if the table is absent. On other databases it repairs an
 * existing table by adding a missing primary key and dropping the name index, or else creates the
 * table, the time index and the primary key. insert and delete maintain rows, delete works in
 * batches of 1000, and queryTimeoutList returns names older than the configured timeout, oldest
 * first.
 */
package kd.bos.db.pktemptable.utils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKTempTable元数据表工具类，用于存储和查询temp表的元数据信息
 */
public final class PKTempTableMetaUtils {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableMetaUtils.class);

    private static final String CREATE_META_TABLE_LOCK_KEY = "/db/pktemptable/init_meta_table/";

    private static final String CREATE_META_TABLE_SQL = wrapNoShardingSQL("CREATE TABLE T_PKTEMP_META(ftable_name varchar(50) not null, fcreate_time datetime not null)");

    private static final String CREATE_META_TABLE_NAME_INDEX_SQL = wrapNoShardingSQL("CREATE UNIQUE INDEX IX_T_PKTEMP_META_FTABLE_NAME ON T_PKTEMP_META(ftable_name)");

    private static final String CREATE_META_TABLE_CREATE_TIME_INDEX_SQL = wrapNoShardingSQL("CREATE INDEX IX_T_PKTEMP_META_FCREATE_TIME ON T_PKTEMP_META(fcreate_time)");

    /**
     * The primary key on ftable_name is what enforces unique names, since initMetaTable drops the
     * separate unique name index.
     */
    private static final String CREATE_META_TABLE_PK_SQL = wrapNoShardingSQL("EXEC P_ALTERPK 'PK_PKTEMP_META', 'T_PKTEMP_META', 'ftable_name', '1'");

    /**
     * This is the name looked up in KSQL_INDEXES to decide whether the old unique name index must
     * be dropped.
     */
    private static final String TABLE_NAME_IDX_KEY = "IX_T_PKTEMP_META_FTABLE_NAME";


    private PKTempTableMetaUtils() {
    }

    public static void initMetaTable(DBRoute route, RequestContextInfo rc) {
        // This is set before any existence check or DDL runs for this route.
        TX.__setRouteForceMaster(route.getRouteKey());
        DBType dbType = DB.getDBType(route);
        // The ClickHouse branch creates no primary key or index. Any failure of the create
        // statement is only logged.
        if (dbType == DBType.ClickHouse) {
            if (!DB.exitsTableForManager(route, "T_PKTEMP_META")) {
                // The columns get DEFAULT values instead of NOT NULL, and rows are ordered by name
                // then creation time.
                String createSql = wrapDialectNoShardingSQL("CREATE TABLE t_pktemp_meta(ftable_name FixedString(50) DEFAULT ' ', " +
                        "fcreate_time datetime DEFAULT '1970-01-01 00:00:00')" +
                        " ENGINE=MergeTree() order by(ftable_name, fcreate_time)");
                executeIgnoredException(route, createSql);
            }
        } else {
            // When the table exists, this block repairs it and returns early, so the creation
            // block below runs only for a missing table.
            try (TXHandle ignored = TX.requiresNew("check_pk_temp_table_meta")) {
                if (DB.exitsTable(route, "T_PKTEMP_META")) {
                    List<String> primaryKeys = DB.getPrimaryKeys(route, "T_PKTEMP_META");
                    // An empty key list means the table exists without a primary key, so one is
                    // added. A failure here is logged, not thrown.
                    if (primaryKeys.isEmpty()) {
                        createMetaTable(route, CREATE_META_TABLE_PK_SQL);
                    }
                    if (idxExist(route, "T_PKTEMP_META", TABLE_NAME_IDX_KEY)) {
                        delTableNameIdx(route);
                    }
                    return;
                }
            }
            // The statements run in order: table, then creation-time index, then primary key. Each
            // one swallows its own exception, so a failure does not stop the next statement. The
            // catch here only sees errors raised by the transaction handle itself.
            try (TXHandle ignored1 = TX.requiresNew("crate_pk_temp_table_meta")) {
                executeIgnoredException(route, CREATE_META_TABLE_SQL);
                executeIgnoredException(route, CREATE_META_TABLE_CREATE_TIME_INDEX_SQL);
                executeIgnoredException(route, CREATE_META_TABLE_PK_SQL);
            } catch (Exception ex) {
                log.warn("Create MetaTable:{} fail,msg: {},rc:{}", "T_PKTEMP_META", ex.getMessage(), rc);
            }
        }
    }

    private static boolean idxExist(DBRoute route, final String tableName, final String idxName) {
        String sql = buildIdxExistSql(tableName, idxName);
        // Returns true as soon as the query yields at least one row.
        return DB.query(route, sql, ResultSet::next);
    }

    static String buildIdxExistSql(String tableName, String idxName) {
        // For example, with the flag on, index IX_T_PKTEMP_META_FTABLE_NAME is matched only when
        // KSQL_TABNAME is T_PKTEMP_META. With the flag off, an index with that name on any table
        // counts.
        if (PKTempTableConfig.isIndexExistWithTableName()) {
            return String.format("SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s' AND KSQL_TABNAME = '%s'", idxName, tableName);
        } else {
            return String.format("SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s'", idxName);
        }
    }

    private static void delTableNameIdx(DBRoute route) {
        String sql = "EXEC p_DropIdx 'IX_T_PKTEMP_META_FTABLE_NAME', 'T_PKTEMP_META'";
        executeIgnoredException(route, sql);
    }

    /**
     * Errors are logged with their message and not rethrown, so callers carry on after a failed
     * statement.
     */
    private static void executeIgnoredException(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaSqlExecute fail,msg={}", ex.getMessage());
        }
    }

    private static void createMetaTable(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception ex) {
            log.warn("PKTempTableMetaCreateError,msg={}", ex.getMessage());
        }
    }

    /**
     * createTime is turned into a Timestamp through the JVM's default time zone. queryTimeoutList
     * converts its cutoff the same way, so the two compare consistently.
     */
    public static void insert(DBRoute route, String name, LocalDateTime createTime) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route, wrapNoShardingSQL("INSERT INTO T_PKTEMP_META (ftable_name,fcreate_time) VALUES (?,?)"),
                    new Object[]{name, Timestamp.from(createTime.atZone(ZoneId.systemDefault()).toInstant())});
        }
    }

    public static void delete(DBRoute route, String name) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route, wrapNoShardingSQL("DELETE FROM T_PKTEMP_META WHERE ftable_name=?"),
                    new Object[]{name});
        }
    }

    /**
     * Names are deleted in chunks of at most 1000 per statement, each inside its own handle. For
     * example, 2500 names give ranges [0,1000), [1000,2000) and [2000,2500). An empty list runs no
     * SQL.
     */
    public static void delete(DBRoute route, List<String> names) {
        final int batchSize = 1000;
        int size = names.size();
        for (int index = 0, next; index < size; index = next) {
            next = Math.min(size, index + batchSize);
            List<String> batch = names.subList(index, next);
            try (TXHandle ignored = TX.notSupported()) {
                StringBuilder sb = new StringBuilder("DELETE FROM T_PKTEMP_META WHERE ftable_name in (");
                for (int i = 0; i < batch.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    // escape quotes so a name cannot break out of the literal
                    String batchName = batch.get(i);
                    // For example, the name a'b is written as the literal 'a''b'.
                    sb.append("'").append(batchName == null ? null : batchName.replace("'", "''")).append("'");
                }
                sb.append(")");
                DB.execute(route, wrapNoShardingSQL(sb.toString()));
            }
        }
    }

    public static List<String> queryTimeoutList(DBRoute route, int top) {
        int timeoutMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // Math.abs followed by negation means both 30 and -30 set the cutoff to now minus 30
        // minutes.
        LocalDateTime timeout = LocalDateTime.now().plusMinutes(Math.abs(timeoutMinute) * -1);
        // top is placed directly into the SQL text. Rows at or before the cutoff come back ordered
        // oldest first, up to top rows.
        String sql = wrapNoShardingSQL("SELECT TOP " + top + " ftable_name FROM T_PKTEMP_META WHERE fcreate_time <= ? order by fcreate_time");
        try (TXHandle ignored = TX.requiresNew()) {
            return DB.query(route, sql, new Object[]{Timestamp.from(timeout.atZone(ZoneId.systemDefault()).toInstant())}, rs -> {
                // The capacity of 500 is only an initial size. No matching rows gives an empty
                // list.
                List<String> result = new ArrayList<>(500);
                while (rs.next()) {
                    result.add(rs.getString("ftable_name"));
                }
                return result;
            });
        }
    }

    public static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    public static String wrapDialectNoShardingSQL(String sql) {
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }

}
