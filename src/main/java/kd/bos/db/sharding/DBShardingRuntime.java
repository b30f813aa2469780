/*
 * Keeps one runtime per account that tracks which tables this node may currently read or write,
 * and lets callers block until access is allowed. The limits live in rwMap, keyed by lower-cased
 * table name, or * for all tables. They are set locally, by fireLimitTableRW (which also notifies
 * other nodes and caches the result), or by the listener registered at class load, which applies
 * changes received from other nodes. The wait methods poll the can-read and can-write checks once
 * a second until access is allowed or time runs out.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.sharding.tablerw.RW;
import kd.bos.xdb.transaction.XDBTransactionHook;

/**
 * Runtime 运行时，在管控维护的配置中的总控
 */
public class DBShardingRuntime implements TentantAccountAble {
    private static final Log log = LogFactory.getLog(DBShardingRuntime.class);
    /**
     * Keyed by account id only; the tenant id is fixed by whichever call creates the entry first.
     */
    private static final Map<String, DBShardingRuntime> instanceMap = new ConcurrentHashMap<>();
    private static final ShardConfigLoader shardingConfigLoader;

    static {
        try {
            // 通过反射加载 xdb 的配置加载器实现
            shardingConfigLoader = (ShardConfigLoader) Class.forName("kd.bos.xdb.repository.impl.ShardConfigLoaderImpl").newInstance();
        } catch (Exception e) {
            // A failure here aborts class initialization, so every later use of this class fails
            // as well.
            throw ExceptionUtil.wrap(e);
        }
    }

    public static ShardConfigLoader getShardingConfigLoader() {
        return shardingConfigLoader;
    }

    /**
     * 默认情况下运行时针对当前RequestContextInfo定义的租户和账套
     *
     * @return
     */
    public static DBShardingRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // Without an account there is no key for instanceMap, so the call fails instead of
        // creating a runtime.
        if (accountId == null) {
            throw new KDException(BosErrorCode.nullError,
                    Resources.get("bos-dbengine", "DBShardingRuntime_5", "当前线程没有设置用户上下文，请检查并设置线程用户上下文。", new Object[0]),
                    new Exception().getCause());
        }
        return instanceMap.computeIfAbsent(accountId, (key) -> new DBShardingRuntime(key, rci.getTenantId()));
    }

    /**
     * 指定 tendantId, accountId 获取 xdb的sharding 的 运行时<br>
     * 注意，该方法应当少用，一般都走默认 RequestContextInfo.get()
     *
     * @param tendantId
     * @param accountId
     * @return
     */
    public static DBShardingRuntime get(String tendantId, String accountId) {
        // If the account already has a runtime, that instance is returned and tendantId is
        // ignored.
        return instanceMap.computeIfAbsent(accountId, (key) -> new DBShardingRuntime(key, tendantId));
    }

    /**
     * used to indicate that this account has been initialized with sharding config
     */
    private final AtomicBoolean configLoaded = new AtomicBoolean();

    //reading/writing info of tables
    private final Map<String, RW> rwMap = new ConcurrentHashMap<>();

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache();

    private final String accountId;

    private final String tenantId;

    private final Object configLoadLock = new Object();

    public AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }


    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();

    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    Object getConfigLoadLock() {
        return configLoadLock;
    }

    public static final String XDB_RW_WAIT = "xdb.rw.wait"; //默认 30 s

    /**
     * 线程等待可读写状态 的超时秒数
     */
    private static int waitRWseconds = 30;

    static {
        // Starts at 30 and follows later changes to xdb.rw.wait. waitForRW reads it when a wait
        // begins, so a change applies to waits that start after it.
        ConfigurationUtil.observeInteger(XDB_RW_WAIT, waitRWseconds, (given) -> {
            waitRWseconds = given;
        });

        DBTableRWNotifier.registTableRWListener(ti -> {
            log.info("[DBTableRWListener] onReceiveChangeTableRW " + ti);
            // The listener thread has no request context of its own, so one is built from the
            // message's tenant and account. This lets get() resolve that account's runtime, and
            // the context is closed when done.
            try (AutoCloseable ac = new RequestContextInfo(ti.getTenantId(),
                    ti.getAccountId()).setupThreadRequestContext()) {
                get().setTableRWAtCurrentNode(ti.isReadable(), ti.isWritable(), ti.getTableName());
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }


    private DBShardingRuntime(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;

        if (!XDBTransactionHook.isInited()) {
            // Installed by the first runtime created while the hook is uninitialized. The hook
            // yields the id of the current transaction's root, or -1 when the thread has no
            // transaction context.
            XDBTransactionHook.init(() -> {
                TXContext tx = TX.__getTXContext();
                if (tx != null) {
                    return tx.__peekTMRoot().id();
                }
                return -1l;
            });
        }
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * 给当前线程启用一个DBAnyRWContext.
     *
     * @return
     */
    public DBAnyRWContext setupThreadDBAnyRWContext() {
        return DBAnyRWContext.create();
    }

    private boolean currentThreadIsDBAnyRW() {
        return (DBAnyRWContext.get() != null);
    }

    /**
     * This entry applies to every table and is checked before the per-table entries.
     */
    private static final String allTableKey = "*";

    public void setAllTableRWAtCurrentNode(boolean r, boolean w) {
        rwMap.put(allTableKey, RW.of(r, w));
        log.info("setAllTableRW r=" + r + ", w=" + w);
    }

    public String fireLimitTableRW(String tableName, boolean rw, String type) {
        // Both read and write are set to rw, so true lifts the limit and false blocks all access
        // to the table.
        String lowerTableName = doSetTableRWAtCurrentNode(rw, rw, tableName);//limited tables in current node
        String value = DBTableRWNotifier.doFireLimitTableRW(lowerTableName, rw, rw, type);//notify others

        RequestContextInfo rc = RequestContextInfo.get();
        // Tenant and account come from the thread's request context, not from this runtime. The
        // key uses the table name as given, not lower-cased, and the entry expires after two days.
        String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(),
                Instance.getInstanceId(), tableName);
        cache.put(cacheKey, value, 2, TimeUnit.DAYS);
        log.info("fireLimitTableRW,cacheKey: " + cacheKey + ", cacheValue: " + value);
        return value;
    }

    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName) {
        doSetTableRWAtCurrentNode(r, w, tableName);
    }

    private String doSetTableRWAtCurrentNode(boolean r, boolean w, String tableName) {
        RW rw = RW.of(r, w);
        // Keys are lower-cased, and canReadTable and canWriteTable lower-case their lookups too,
        // so matching ignores case.
        rwMap.put(tableName.toLowerCase(), rw);
        return tableName.toLowerCase();
    }


    public boolean canReadTable(String... tableNames) {
        // An empty map means no limits at all, so every table counts as readable.
        if (rwMap.isEmpty()) {
            //未设置任何读写限制
            return true;
        }

        //全部不可读
        RW allRW = rwMap.get(allTableKey);
        // A table is readable only as r1_w0 or r1_w1. Any other all-table state denies every
        // table, even one whose own entry allows access.
        if (allRW != null && allRW != RW.r1_w0 && allRW != RW.r1_w1) {
            return false;
        }

        // With null names, only the all-table check applies. Example: with t_a mapped to r0_w1,
        // canReadTable("T_A$2") strips the name to T_A, looks up t_a and returns false.
        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(getOriginalTableName(tableName).toLowerCase());
                if (rw != null && rw != RW.r1_w0 && rw != RW.r1_w1) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean canWriteTable(String... tableNames) {
        if (rwMap.isEmpty()) {
            //未设置任何读写限制
            return true;
        }

        //全部不可写
        RW allRW = rwMap.get(allTableKey);
        // A table is writable only as r1_w1 or r0_w1, so the same example as in canReadTable
        // returns true here.
        if (allRW != null && allRW != RW.r1_w1 && allRW != RW.r0_w1) {
            return false;
        }

        if (tableNames != null) {
            for (String tableName : tableNames) {
                RW rw = rwMap.get(getOriginalTableName(tableName).toLowerCase());
                if (rw != null && rw != RW.r1_w1 && rw != RW.r0_w1) {
                    return false;
                }
            }
        }

        return true;
    }

    private String getOriginalTableName(String name) {
        // Strips the part after the last $; for example, t_order$3 gives t_order. This way a limit
        // set on the base name also covers names with a $ suffix.
        int p = name.lastIndexOf('$');
        if (p != -1) {
            return name.substring(0, p);
        }
        return name;
    }

    public void clearTableRW() {
        // Removes the all-table entry too, so afterwards every check passes at once.
        rwMap.clear();
    }

    public void waitForReadable(String... tableNames) {
        waitForRW(true, tableNames);
    }

    public void waitForWriteable(String... tableNames) {
        waitForRW(false, tableNames);
    }

    private void waitForRW(boolean read, String... tableNames) {
        // A thread holding a DBAnyRWContext skips the wait entirely instead of blocking on limits.
        if (currentThreadIsDBAnyRW()) { //这里防止死等.
            return;
        }
        // The deadline is waitRWseconds in milliseconds; for example, 30 gives 30000 ms, which is
        // about 30 checks with one-second sleeps.
        long maxTS = 1000 * waitRWseconds;
        long ts = System.currentTimeMillis();
        int round = 0;
        while (true) {
            if (read) {
                if (canReadTable(tableNames))
                    return;
            } else {
                if (canWriteTable(tableNames))
                    return;
            }
            if (System.currentTimeMillis() - ts > maxTS) {
                break;
            }
            try { // and then sleep a while
                // An interrupt ends the wait early and leads to the same timeout exception as
                // running out of time.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // break this loop...
                break;
            }
            // Logs progress every tenth round, which is roughly every ten seconds.
            if (++round % 10 == 0) {
                String msg = Thread.currentThread() + Resources.get("bos-dbengine", "DBShardingRuntime_0", "等待表可读写(round=", new Object[0]) + round + "):"
                        + Arrays.toString(tableNames);
                if (log.isInfoEnabled())
                    log.info(msg);
            }
        }

        // The message includes this runtime and the whole rwMap, to show which limit kept the
        // tables blocked.
        throw new KDException(XDBErrorCode.xdbSqlRWTimeOut,
                Resources.get("bos-dbengine", "DBShardingRuntime_1", "表等待可", new Object[0])
                        + (read ? Resources.get("bos-dbengine", "DBShardingRuntime_2", "读", new Object[0])
                        : Resources.get("bos-dbengine", "DBShardingRuntime_3", "写", new Object[0]))
                        + Resources.get("bos-dbengine", "DBShardingRuntime_4", "超时(>", new Object[0])
                        + waitRWseconds + "s): " + Arrays.toString(tableNames) + " @" + this + ", rwMap=" + rwMap);
    }

    @Override
    public String toString() {
        return "tenantId=" + tenantId + ", accountId=" + accountId + ", configLoaded=" + configLoaded.get() + ", " +
                "configLoadThread=" + configLoadThread.get();
    }


}
