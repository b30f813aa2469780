/*
 * fill sorts the ids by kind, takes a table through acquire and inserts the ids under the table's
 * next version while IN_USE tracks it by name. cleanData and release later find the table by that
 * name; release returns it to the end of its idle pool or drops it. The first table of a route
 * sets up the meta table and, once per process, the clear executor, which then clears every
 * registered route at a fixed delay. All state is static, in concurrent maps shared by all
 * threads.
 */
package kd.bos.db.pktemptable.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.id.ID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pools, creates, fills and releases the PK temp tables of each tenant, account and route. Every
 * table is recorded in T_PKTEMP_META; tables older than the clear timeout are dropped by the
 * clear schedule.
 */
public final class PKTempTableService {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableService.class);

    /**
     * Idle tables by pool key (tenant, account, route key, type and FID length).
     */
    private static final Map<String, Deque<InnerPKTempTable>> IDLE = new ConcurrentHashMap<>();

    /**
     * Tables in use by name.
     */
    private static final Map<String, InnerPKTempTable> IN_USE = new ConcurrentHashMap<>();

    /**
     * The routes whose meta table is ready, by tenant, account and route key; the clear schedule
     * visits them.
     */
    private static final Map<String, RouteOfAccount> ROUTES = new ConcurrentHashMap<>();

    private static ScheduledExecutorService clearService;

    private PKTempTableService() {
    }

    /**
     * Puts the ids into a temp table of the route under a new version (InnerPKTempTable.getVersion);
     * TemptableCleaner releases it by name.
     *
     * @return the table, or null when the ids fit no temp table (no ids, mixed kinds, other than
     * integral numbers and strings, or strings too long)
     */
    public static InnerPKTempTable fill(DBRoute route, Collection<?> values) {
        // Duplicates are dropped in first-seen order, and numbers are widened to long first, so
        // [5, 5L, 7] holds only 5 and 7.
        Set<Object> ids = new LinkedHashSet<>();
        boolean numbers = false;
        boolean strings = false;
        int maxLength = 0;
        for (Object v : values) {
            if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                numbers = true;
                ids.add(((Number) v).longValue());
            } else if (v instanceof String) {
                strings = true;
                maxLength = Math.max(maxLength, ((String) v).length());
                ids.add(v);
            } else if (v != null) {
                return null;
            }
        }
        // e.g. [1, "a"] sets both flags and [null] sets neither.
        if (numbers == strings) {
            return null;
        }
        PKTempTableType type = PKTempTableType.LONG;
        if (strings) {
            int bigLength = PKTempTableConfig.getBigStringLength();
            // e.g. with a string limit of 36 and a big limit of 255, a longest id of 40 needs
            // BIG_STRING and one of 300 gives null.
            if (maxLength <= PKTempTableConfig.getPkStringLength()) {
                type = PKTempTableType.STRING;
            } else if (maxLength <= bigLength && bigLength <= PKTempTableConfig.getMaxBigStringLength()) {
                type = PKTempTableType.BIG_STRING;
            } else {
                return null;
            }
        }
        InnerPKTempTable table = acquire(route, type);
        // The version is taken and the table registered before inserting, so the rows carry the
        // new version and cleanData or release can find the table by name.
        int version = table.use();
        IN_USE.put(table.getName(), table);
        try {
            operator(route).insert(route, table, ids, version);
        } catch (RuntimeException e) {
            // A failed insert keeps the table out of the pool: it is untracked and dropped, even
            // when it came from the idle pool, and the error is rethrown.
            IN_USE.remove(table.getName());
            drop(route, table.getName());
            throw e;
        }
        PKTempTableMetrics.getDefault().count("insert", ids.size());
        return table;
    }

    /**
     * Takes an idle table of the route and type, or creates one.
     */
    static InnerPKTempTable acquire(DBRoute route, PKTempTableType type) {
        // The thread must have a request context; tenant and account come from it.
        RequestContextInfo rc = RequestContextInfo.get();
        String routeId = rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey();
        // e.g. tenant t1, account a1 and route key r1 give t1#a1#r1#LONG, or
        // t1#a1#r1#BIG_STRING255 with a big limit of 255, so tables of another big length are kept
        // apart.
        String poolKey = routeId + '#' + type + (type == PKTempTableType.BIG_STRING ? PKTempTableConfig.getBigStringLength() : "");
        PKTempTableOperator operator = operator(route);
        Deque<InnerPKTempTable> idle = IDLE.get(poolKey);
        InnerPKTempTable table;
        // release adds at the end and this takes from the front, so the longest-idle table is
        // tried first; expired or invalid ones are dropped and the loop goes on.
        while (idle != null && (table = idle.pollFirst()) != null) {
            if (!expired(table) && (PKTempTableConfig.isAlwaysValid() || operator.validTable(route, table.getName()))) {
                return table;
            }
            drop(route, table.getName());
        }
        // The meta table setup and executor start run once per tenant, account and route key; if
        // the setup throws, nothing is recorded and the next acquire tries again.
        ROUTES.computeIfAbsent(routeId, k -> {
            PKTempTableMetaUtils.initMetaTable(route, rc);
            startClearService();
            return new RouteOfAccount(rc.getTenantId(), rc.getAccountId(), route);
        });
        // TK, the type's first letter (L, S or B), an underscore and the unsigned id in upper-case
        // base 36; e.g. id 35 on a LONG table gives TKL_Z.
        String name = "TK" + type.name().charAt(0) + '_' + Long.toUnsignedString(ID.genLongId(), 36).toUpperCase();
        table = new InnerPKTempTable(name, type, route, poolKey);
        // The meta row is written before creating the table, so a half-made table is still known
        // to the clear schedule; drop removes the row on failure.
        PKTempTableMetaUtils.insert(route, name, table.getCreateTime());
        try {
            operator.create(route, table);
        } catch (RuntimeException e) {
            drop(route, name);
            throw e;
        }
        PKTempTableMetrics.getDefault().count("create", 1);
        return table;
    }

    /**
     * Deletes the rows of the current use of the named table in use.
     */
    public static void cleanData(String name) {
        // Only tables still in use are found, so after release this does nothing; only the rows of
        // the current version are deleted.
        InnerPKTempTable table = IN_USE.get(name);
        if (table != null) {
            operator(table.getRoute()).delete(table.getRoute(), table, Collections.singleton(table.getVersion()));
        }
    }

    /**
     * Ends the use of the named table: with reuse on it goes back to the pool while the pool has
     * room, otherwise it is dropped.
     */
    public static void release(String name) {
        InnerPKTempTable table = IN_USE.remove(name);
        if (table == null) {
            return;
        }
        if (PKTempTableConfig.isReuse() && !expired(table)) {
            Deque<InnerPKTempTable> idle = IDLE.computeIfAbsent(table.getPoolKey(), k -> new ConcurrentLinkedDeque<>());
            // BIG_STRING pools have their own limit; e.g. with a limit of 5 and 5 idle tables, the
            // released table is dropped.
            int size = table.getType() == PKTempTableType.BIG_STRING ? PKTempTableConfig.getBigStringTableSize() : PKTempTableConfig.getTableSize();
            if (idle.size() < size) {
                idle.addLast(table);
                return;
            }
        }
        drop(table.getRoute(), table.getName());
    }

    /**
     * Drops the timed-out tables of T_PKTEMP_META, in batches; a table in use here only when its
     * use has passed the use timeout (a use whose transaction rolled back is never released).
     *
     * @return the number of tables dropped
     */
    static int clearTimeoutTables(DBRoute route) {
        int batch = PKTempTableConfig.getClearBatchCount();
        int cleared = 0;
        for (int round = 0; round < PKTempTableConfig.getClearRecycleCount(); round++) {
            List<String> names = PKTempTableMetaUtils.queryTimeoutList(route, batch);
            int before = cleared;
            for (String name : names) {
                boolean idle = false;
                for (Deque<InnerPKTempTable> tables : IDLE.values()) {
                    idle |= tables.removeIf(t -> t.getName().equals(name));
                }
                InnerPKTempTable used = IN_USE.get(name);
                // A name unknown to IN_USE is dropped as well; e.g. with a 30-minute use timeout,
                // a table in use for 45 minutes goes. It is untracked and counted only when the
                // drop succeeded.
                if ((idle || used == null || Duration.between(used.getUseTime(), LocalDateTime.now()).toMinutes()
                        >= PKTempTableConfig.getTableUseTimeoutMinute()) && drop(route, name)) {
                    IN_USE.remove(name);
                    cleared++;
                }
            }
            // Stops when a round returns fewer than a batch, since none are left, or drops
            // nothing, since the same names would come back; e.g. 100 names of a batch of 100, all
            // still in use, end the loop.
            if (names.size() < batch || cleared == before) {
                break;
            }
        }
        return cleared;
    }

    /**
     * Drops the table and removes its meta row, also when the table is already gone.
     *
     * @return false when the table is still there
     */
    private static boolean drop(DBRoute route, String name) {
        PKTempTableOperator operator = operator(route);
        try {
            operator.drop(route, name);
        } catch (RuntimeException e) {
            // An error from exist itself propagates; when the table is still there the meta row
            // stays, so the clear schedule meets the name again.
            if (operator.exist(route, name)) {
                log.warn("Drop PKTempTable {} fail, left to the clear schedule: {}", name, e.getMessage());
                return false;
            }
        }
        PKTempTableMetaUtils.delete(route, name);
        PKTempTableMetrics.getDefault().count("drop", 1);
        return true;
    }

    private static boolean expired(InnerPKTempTable table) {
        // toMinutes truncates, so 39 minutes 59 seconds counts as 39; e.g. a clear timeout of 60
        // and a use timeout of 20 stop reuse at 40 minutes, leaving a new use its full use timeout
        // before the table is 60 minutes old.
        long age = Duration.between(table.getCreateTime(), LocalDateTime.now()).toMinutes();
        return age >= PKTempTableConfig.getTableClearTimeoutMinute() - PKTempTableConfig.getTableUseTimeoutMinute();
    }

    private static PKTempTableOperator operator(DBRoute route) {
        return DatabaseAdaptationFactorys.getFactory().getPKTemptableOperator(DB.getDBType(route));
    }

    private static synchronized void startClearService() {
        if (clearService != null) {
            return;
        }
        clearService = Executors.newScheduledThreadPool(PKTempTableConfig.getClearThreadCount(), r -> {
            Thread thread = new Thread(r, "pktemptable-clear");
            thread.setDaemon(true);
            return thread;
        });
        int period = PKTempTableConfig.getClearServiceSchedule();
        // The scheduled task only hands each route's clear to the same pool, so routes clear in
        // parallel up to the thread count; the first run waits one period, in minutes.
        clearService.scheduleWithFixedDelay(() -> ROUTES.values().forEach(r -> clearService.execute(r::clear)),
                period, period, TimeUnit.MINUTES);
    }

    private static final class RouteOfAccount {
        private final String tenantId;
        private final String accountId;
        private final DBRoute route;

        RouteOfAccount(String tenantId, String accountId, DBRoute route) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.route = route;
        }

        void clear() {
            try (RequestContextInfo ignored = new RequestContextInfo(tenantId, accountId).setupThreadRequestContext()) {
                int cleared = clearTimeoutTables(route);
                if (cleared > 0) {
                    log.info("Cleared {} timed-out PKTempTables of {}", cleared, route.getRouteKey());
                }
            } catch (Exception e) {
                log.warn("Clear timed-out PKTempTables of {} fail: {}", route.getRouteKey(), e.getMessage());
            }
        }
    }
}
