/*
 * Connects the XDB sharding layer to the platform's database, transaction, distributed lock and ID
 * services, and loads the sharding configurations of the current tenant account. setupXDB must run
 * before the other calls, because it creates the config provider and the SQL cache factory that
 * loading and reloading use. loadShardingConfigs fills the provider from the config loader. A
 * per-runtime lock and a loading-thread marker make sure one thread loads at a time while other
 * threads wait up to 60 seconds. A reload notice for one entity goes through reloadShardingConfig,
 * which replaces only that entity's configs. The notify methods hand requests to the notifier or
 * to the runtimes.
 */
package kd.bos.db.sharding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.govern.DBTimeoutHandler;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockFactory;
import kd.bos.dlock.DLockType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.util.Closeable;

/**
 * Used as a singleton through INSTANCE. Both fields stay null until setupXDB assigns them, so
 * loadShardingConfigs and reloadShardingConfig depend on setup having run.
 */
final class ShardingManagerImpl implements ShardingManager {
    /**
     * 单例
     */
    protected static final ShardingManagerImpl INSTANCE = new ShardingManagerImpl();

    private static final Log log = LogFactory.getLog(ShardingManagerImpl.class);

    /**
     * The same provider object is handed to XDBConfig.setup, so configs loaded here are the ones
     * XDB reads.
     */
    private TentantAccountShardingConfigProvider shardingConfigProvider;
    private TentantAccountShardingSQLCacheFactory shardingSQLCacheFactory;

    private ShardingManagerImpl() {
    }

    @Override
    public void setupXDB(int queryFetchSize) {
        // Each observer lambda below captures this config object and updates it whenever the named
        // setting changes; the second argument of each observe call is passed as the default.
        XDBConfig xconfig = XDBConfig.get();

        //监听变化
        ConfigurationUtil.observeBoolean("xdb.enable", false, value -> xconfig.setEnableSharding(value));
        ConfigurationUtil.observeBoolean("xdb.shardingSameGroupTable", true, value -> xconfig.setShardingSameGroupTable(value));
        ConfigurationUtil.observeBoolean("xdb.devmode", false, value -> xconfig.setDevMode(value));
        ConfigurationUtil.observeBoolean("xdb.pkseg", false, value -> xconfig.setPkSeg(value));
        ConfigurationUtil.observeInteger("xdb.mod.max", 10000, value -> xconfig.setModMax(value));
        ConfigurationUtil.observeBoolean("xdb.log.sharding", true, value -> xconfig.setEnableLogShardingSQL(value));
        ConfigurationUtil.observeBoolean("xdb.log.nosharding", false, value -> xconfig.setEnableLogNoShardingSQL(value));
        ConfigurationUtil.observeBoolean("xdb.log.stat", false, value -> xconfig.setEnableLogStat(value));
        ConfigurationUtil.observeInteger("xdb.single.parallel_query_size", 3, value -> xconfig.setSingleParallelSize(value));
        ConfigurationUtil.observeBoolean("xdb.forceParallelConn", false, value -> xconfig.setForceParallelConn(value));
        ConfigurationUtil.observeBoolean("xdb.enableParallelExecute", true, value -> xconfig.setEnableParallelExecute(value));

        //立即设置
        xconfig.setUseKSQL(true);
        // These values are set once here rather than observed, so later configuration changes do
        // not alter them.
        xconfig.setKSqlTransfer(KSqlTransferImpl.instance);
        xconfig.setQueryFetchSize(queryFetchSize);

        shardingConfigProvider = new TentantAccountShardingConfigProvider();
        shardingSQLCacheFactory = new TentantAccountShardingSQLCacheFactory();

        // The last argument is a factory, so XDB gets a new XDBExternal for each use, and each one
        // holds its own transaction handle and close list.
        XDBConfig.setup(
            new TentantAccountTableManagerFactory(),
            shardingSQLCacheFactory,
            shardingConfigProvider,
            null,
            () -> new XDBExternal() {
                // Assigned only by doRequiresNew or doNotSupported, so one of those must run
                // before close or markRollback uses the handle.
                private TXHandle h;
                private List<Closeable> closeables = null;

                // Closes the transaction handle first, then each registered closeable in the order
                // it was added.
                public void close() {
                    h.close();
                    if (closeables != null) {
                        for (Closeable c : closeables) {
                            c.close();
                        }
                    }
                }

                public void markRollback() {
                    h.markRollback();
                }

                @Override
                protected void doRequiresNew(String tag) {
                    h = TX.requiresNew(tag);
                }

                @Override
                protected void doNotSupported(String tag) {
                    h = TX.notSupported(tag);
                }

                @Override
                protected void addCloseableListener(Closeable c) {
                    // Created on first use, so an external that never registers a closeable
                    // allocates no list.
                    if (closeables == null) {
                        closeables = new ArrayList<>(2);
                    }
                    closeables.add(c);
                }

                @Override
                protected boolean doExecute(String dbRoute, String sql, Object[] params) {
                    return DB.execute(DBRoute.of(dbRoute), sql, params);
                }

                @Override
                protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
                    // Adapts the Consumer to the result-returning callback of DB.query by
                    // returning null.
                    DB.query(DBRoute.of(dbRoute), sql, params, rs -> {
                        rsConsumer.accept(rs);
                        return null;
                    });
                }

                @Override
                public boolean isUseTheSameDatabase(String... dbRoutes) {
                    return DB.isUseTheSameDatabase(dbRoutes);
                }
            });
        // When the HA component is on, ZooKeeper locks are used. Otherwise the xdb.dlock.type
        // property chooses the lock type and defaults to redis; valueOf throws for a name that is
        // not a DLockType constant.
        boolean isHaEnable = Boolean.parseBoolean(System.getProperty("ha.component.enable"));
        DLockType dlockType;
        if (isHaEnable) {
            dlockType = DLockType.zookeeper;
        } else {
            dlockType = DLockType.valueOf(System.getProperty("xdb.dlock.type", DLockType.redis.name()));
        }
        // Each key gets a new lock that is acquired, blocking, before the function returns. The
        // returned closeable releases that lock.
        XDBConfig.setupDLock(key -> {
            DLock lock = DLockFactory.getDLockerManager(dlockType).createLock(key, "xdb-sharding-manager", true);
            lock.lock();
            return () -> {
                lock.unlock();
            };
        });

        // Every ID operation forwards to the platform ID service. stringId36 writes a newly
        // generated long id in base 36.
        XDBConfig.setupIDGenner(new IDGenner() {
            @Override
            public long id() {
                return ID.genLongId();
            }

            @Override
            public Date getCreateTime(long id) {
                return ID.getCreateTime(id);
            }

            @Override
            public Date getCreateTime(String id) {
                return ID.getCreateTime(id);
            }

            public String stringId36() {
                return ID.longTo36Radix(ID.genLongId());
            }

            public String stringId39() {
                return ID.genStringId();
            }
        });
        XDBConfig.setupXDBEnable(() -> DB.isXDBEnable());
        XDBConfig.setupGovernTimeout(() -> DBTimeoutHandler.handleGovRequestTimeout());
        XDBConfig.setupShardingRuntime(new TentantAccountShardingRuntime());

        //配置变化（重载实体变化）
        DBShardingConfigNotifier.registReloadShardingConfigListener(si -> {
            log.info("[DBShardingConfigListener] onReceiveReloadShardingConfig " + si);

            // The reload runs under the tenant and account carried by the notice, with database
            // access enabled, so the loader reads that tenant's data.
            DBShardingRuntime.getShardingConfigLoader().runWithDBAccessible(
                () -> reloadShardingConfig(si.getEntityName()),
                new RequestContextInfo(si.getTenantId(), si.getAccountId()));
        });
        //表缓存变化，其他实例同步缓存
        ChangeTableCacheNotifier.registChangeTableCacheListener(ci -> {
            log.info("[ChangeTableCacheListener] onReceiveChangeTableCache " + ci);
            // Notices that came from this instance are ignored. Only the other instances add the
            // table to their local cache.
            if (ci.getInstanceId().equals(Instance.getInstanceId())) {
                return;
            }
            // try-with-resources keeps the tenant request context on this thread only for the
            // cache update and closes it afterwards.
            try (RequestContextInfo r = new RequestContextInfo(ci.getTenantId(), ci.getAccountId()).setupThreadRequestContext()) {
                XDBConfig.getTableManager().add2Cahce(ci.getTableName());
            }
        });
    }

    @Override
    public int loadShardingConfigs(boolean forceReload) {
        // A return of -1 means nothing was loaded in this call. An active skip context always
        // gives -1.
        if (SkipLoadShardingConfigContext.get() != null) {
            return -1;
        }
        DBShardingRuntime runtime = DBShardingRuntime.get();
        AtomicBoolean configLoaded = runtime.getConfigLoaded();
        // forceReload skips the loaded-flag check. It does not skip the wait below when another
        // thread is already loading.
        if (!forceReload && configLoaded.get()) {
            return -1;
        }
        Object lock = runtime.getConfigLoadLock();
        synchronized (lock) {
            AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
            // If the marked loader is this same thread, the call is re-entrant from inside a load
            // and returns at once instead of waiting on itself.
            if (configLoadThread.get() != null) {
                if (configLoadThread.get() == Thread.currentThread()) {
                    return -1;
                } else if (!configLoaded.get()) {
                    try {
                        // wait releases the lock until the loading thread calls notifyAll in its
                        // finally block, or until 60 seconds pass. If the flag is still false
                        // after that, the other load failed or timed out, and this call throws.
                        lock.wait(60 * 1000);
                        if (!configLoaded.get()) {
                            throw new RuntimeException("loadShardingConfigs wait another thread done timeout(60s): " + configLoadThread.get());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("loadShardingConfigs wait another thread interrupted: " + configLoadThread.get(), e);
                    }
                }
                // A caller that waited returns -1 without loading again, even with forceReload.
                // The configs it needed were loaded by the other thread.
                return -1;
            }
            // Marks this thread as the loader while the lock is still held, so threads arriving
            // later take the waiting branch.
            configLoadThread.set(Thread.currentThread());
        }
        try (DBAnyRWContext ctx = runtime.setupThreadDBAnyRWContext()) {
            runtime.clearTableRW();
            // All tables are marked unreadable and unwritable on this node while configs are
            // swapped. The finally block always marks them readable and writable again.
            runtime.setAllTableRWAtCurrentNode(false, false);
            log.info("LoadShardingConfigs loadAll tentantAccountKey: " + runtime.getTentantAccountKey()
                    + ",threadName:" + Thread.currentThread().getName());
            Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().loadAll();
            // Clears first and then adds everything, so configs removed from the source do not
            // survive a reload.
            shardingConfigProvider.clearConfig();
            for (ShardingConfig sc : configs) {
                shardingConfigProvider.addConfig(sc);
            }
            configLoaded.set(true);
            // Returns how many configs were loaded; for example, a loader returning 3 configs
            // gives 3.
            return configs.size();
        } catch (Exception e) {
            // On failure the provider is left empty and the flag false, so the next call retries
            // instead of treating the load as done.
            shardingConfigProvider.clearConfig();
            configLoaded.set(false);
            throw ExceptionUtil.wrap(e);
        } finally {
            runtime.setAllTableRWAtCurrentNode(true, true);
            // Clears the loader marker and wakes every waiter under the same lock. Each waiter
            // then checks configLoaded to decide whether to return or throw.
            synchronized (lock) {
                runtime.getConfigLoadThread().set(null);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void notifyReloadShardingConfig(String entityName) {
        DBShardingConfigNotifier.fireReloadShardingConfig(entityName);
    }

    @Override
    public String notifyLimitTableRW(String tableName, boolean rw) {
        // This overload always uses the type "common".
        return DBShardingRuntime.get().fireLimitTableRW(tableName, rw, "common");
    }

    @Override
    public String notifyLimitTableRW(String tableName, boolean rw, String type) {
        return DBShardingRuntime.get().fireLimitTableRW(tableName, rw, type);
    }

    @Override
    public void notifyLimitTaskPaused(boolean paused, String taskKey) {
        ShardTaskRuntime.get().fireLimitTaskPaused(paused, taskKey);
    }

    private void reloadShardingConfig(String entityName) {
        Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().load(entityName);
        log.info("ShardConfigLoaderImpl.reloadShardingConfig,size: " + (configs == null ? 0 : configs.size()) + ", value: " + configs);
        // A null or empty result means the entity no longer has sharding configs, so every config
        // under its main table is removed.
        if (configs == null || configs.isEmpty()) {
            shardingConfigProvider.removeConfigs(DBShardingRuntime.getShardingConfigLoader().getEntityMainTable(entityName));
        } else {
            String mainTableName = null;

            // Only the first MainTableConfig is used: it supplies the main table name and decides
            // whether cached SQL is cleared. If there is none, replaceConfigs gets a null table
            // name.
            for (ShardingConfig sc : configs) {
                if (!(sc instanceof MainTableConfig)) {
                    continue;
                }
                mainTableName = sc.getTable();
                if (sc.isEnabled()) { //主表启用分片时清除SQL缓存
                    shardingSQLCacheFactory.getShardingSQLCache().clear();
                }
                break;
            }
            shardingConfigProvider.replaceConfigs(mainTableName, configs.toArray(new ShardingConfig[configs.size()]));
        }
    }
}
