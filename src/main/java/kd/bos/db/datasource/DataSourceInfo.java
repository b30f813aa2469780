/*
 * Keeps a process-wide registry from tenant#account#routeKey to a Route, which holds one
 * read-write entry and a list of read-only entries, each wrapping a DBConfig and its lazily built
 * pool. The setupDataSource methods add or replace entries and close the pool of a replaced one.
 * get picks the entry a statement uses and falls back from a lagging read-only entry to the
 * read-write one. Registry writes are serialized by the class lock; reads go through the
 * concurrent map, a volatile master and a copy-on-write list.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XDataSourceFactory;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * One database of a route with its pool, and the registry from tenant, account and route key to
 * the route's read-write data source and read-only data sources. Pools are built by
 * XDataSourceFactory on first use, of the kind db.datasource.pool names (hikari, druid or dbcp).
 */
public class DataSourceInfo {

    private static final Log log = LogFactory.getLog(DataSourceInfo.class);

    /**
     * The key comes from key(), as in "t#a#r". Once created, a Route is never removed.
     */
    private static final Map<String, Route> routes = new ConcurrentHashMap<>();

    /**
     * The sequence is shared across all routes, so every pool name stays unique, even when the
     * same route's pool is built again.
     */
    private static final AtomicInteger poolSeq = new AtomicInteger();

    private static volatile boolean initialized;

    private static volatile String poolType;

    static {
        // The pool type is read at each pool creation, so a change applies to pools built
        // afterwards and not to existing ones.
        ConfigurationUtil.observeString("db.datasource.pool", "hikari", v -> poolType = v);
    }

    private final DBConfig dbConfig;
    private final Properties properties;
    private final int loadFactor;
    private volatile XDataSource dataSource;
    private volatile boolean delayDetected;
    /**
     * This is written once under the instance lock before delayDetected becomes true, and it is
     * read only after that volatile flag has been seen.
     */
    private ReplicationDelayInfoManager delayManager;

    private DataSourceInfo(DBConfig dbConfig, Properties properties, int loadFactor) {
        this.dbConfig = dbConfig;
        // The properties are kept as a private copy, so later changes to the caller's Properties
        // affect neither the pool nor sameAs.
        this.properties = new Properties();
        if (properties != null) {
            this.properties.putAll(properties);
        }
        this.loadFactor = loadFactor;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    /**
     * The pool, built on the first call; a pool closed by a replacing setup is built again when
     * asked for.
     */
    public XDataSource getDataSource() {
        XDataSource ds = dataSource;
        if (ds == null) {
            synchronized (this) {
                ds = dataSource;
                if (ds == null) {
                    ds = createDataSource();
                    dataSource = ds;
                }
            }
        }
        return ds;
    }

    private XDataSource createDataSource() {
        Properties p = new Properties();
        p.putAll(properties);
        // The URL, driver and credentials overwrite any keys of the same name from the properties.
        p.setProperty("url", dbConfig.getUrl());
        p.setProperty("driverClassName", dbConfig.getDriver());
        if (dbConfig.getUser() != null) {
            p.setProperty("username", dbConfig.getUser());
        }
        if (dbConfig.getPassword() != null) {
            p.setProperty("password", dbConfig.getPassword());
        }
        // dbcp and Druid test idle connections with it.
        p.putIfAbsent("validationQuery", "SELECT 1");
        // For example, tenant t, account a, route r, read-write, sequence 7 gives t_a_r_rw_7.
        String name = dbConfig.getTenantId() + '_' + dbConfig.getAccountId() + '_' + dbConfig.getRouteKey()
                + (dbConfig.isReadOnly() ? "_ro_" : "_rw_") + poolSeq.incrementAndGet();
        try {
            XDataSource ds;
            // Any value other than dbcp or druid (compared without case) builds a Hikari pool, and
            // only that factory also receives the DBConfig.
            if ("dbcp".equalsIgnoreCase(poolType)) {
                ds = XDataSourceFactory.dbcpDataSource(name, p);
            } else if ("druid".equalsIgnoreCase(poolType)) {
                ds = XDataSourceFactory.druidDataSource(name, p);
            } else {
                ds = XDataSourceFactory.hikariDataSource(name, dbConfig, p);
            }
            DataSourceChangedLogger.log("create datasource " + name + ": " + dbConfig.getUrl());
            return ds;
        } catch (Exception e) {
            // Any failure of the factory surfaces as a data source KDException that names the
            // config. dataSource stays null, so the next call tries again.
            throw new KDException(e, BosErrorCode.dataSource, "create datasource of " + dbConfig + " failed: " + e.getMessage());
        }
    }

    private synchronized void close() {
        XDataSource ds = dataSource;
        // The field is cleared before the pool closes, under the same lock that getDataSource
        // builds with, so a later call builds a fresh pool instead of returning the closed one. A
        // failure to close is only logged.
        dataSource = null;
        if (ds != null) {
            try {
                ds.close();
                DataSourceChangedLogger.log("close datasource: " + dbConfig);
            } catch (Exception e) {
                log.warn("close datasource " + dbConfig + " failed: " + e.getMessage(), e);
            }
        }
    }

    private boolean sameAs(DataSourceInfo other) {
        // Other DBConfig fields count only through the URL. The read-only flag is not compared,
        // because setup only compares entries of the same kind in the same route.
        return dbConfig.getUrl().equals(other.dbConfig.getUrl())
                && Objects.equals(dbConfig.getUser(), other.dbConfig.getUser())
                && Objects.equals(dbConfig.getPassword(), other.dbConfig.getPassword())
                && properties.equals(other.properties) && loadFactor == other.loadFactor;
    }

    /**
     * Whether this read-only data source is close enough behind the read-write one. The delay
     * manager is asked for once; a pair it does not watch is always in time.
     */
    private boolean isInTime(DataSourceInfo master) {
        // The check is double-checked on the volatile flag, so the factory is asked once per
        // read-only entry, with the master that was current on that first call.
        if (!delayDetected) {
            synchronized (this) {
                if (!delayDetected) {
                    delayManager = ReplicationDelayInfoQueryFactory.get(master, this);
                    delayDetected = true;
                }
            }
        }
        return delayManager == null || delayManager.isInTime();
    }

    /**
     * Registers a database for each of the comma-separated route keys. A setup equal to the
     * registered one keeps it and its pool; otherwise a read-write setup replaces the route's
     * read-write data source, and a read-only one is added, or replaces the one with its URL.
     */
    public static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip,
            int port, String db, String schema, String user, String pwd, Properties dataSourceProperties,
            int loadFactor, boolean readOnly) {
        // For example, " sys, ,bos" registers sys and bos, and blank pieces are skipped. Each
        // route gets the same address, credentials and flags, with no cluster URL and empty
        // params.
        for (String routeKey : routeKeys.split(",")) {
            routeKey = routeKey.trim();
            if (!routeKey.isEmpty()) {
                setup(new DBConfig(tenantId, accountId, routeKey, dbType, ip, port, db, schema, user, pwd, readOnly,
                        false, null, null), dataSourceProperties, loadFactor);
            }
        }
    }

    /**
     * Registers every database instance of the accounts, e.g. those of
     * XMLConfigureDataSourceParser.parse().
     */
    public static void setupDataSource(List<Account> accounts) {
        for (Account account : accounts) {
            for (DBInstance instance : account.getDBInstanceList()) {
                DBType dbType = DBTypeAdaptationConvertUtil.convertTypeInstanceToDB(instance, account.getTenantId(),
                        account.getAccountId());
                // A cluster or in-memory instance may come without a port; its URL reads none.
                String port = instance.getDbport();
                setup(new DBConfig(account.getTenantId(), account.getAccountId(), instance.getRouteKey(), dbType,
                        instance.getDbip(), StringUtils.isBlank(port) ? -1 : Integer.parseInt(port.trim()), instance.getDBInsatnce(),
                        instance.getDbSchema(), instance.getDbuser(), instance.getDbpassword(), instance.isReadOnly(),
                        instance.isCluster(), instance.getClusterDbUrl(), instance.getParams()),
                        instance.getDefaultProperties(), instance.getLoadFactor());
            }
        }
    }

    /**
     * The method is static and synchronized, so setups never interleave; computeIfAbsent creates
     * the Route on its first setup.
     */
    private static synchronized void setup(DBConfig config, Properties properties, int loadFactor) {
        Route route = routes.computeIfAbsent(key(config.getTenantId(), config.getAccountId(), config.getRouteKey()),
                k -> new Route());
        DataSourceInfo info = new DataSourceInfo(config, properties, loadFactor);
        DataSourceInfo old = null;
        if (config.isReadOnly()) {
            // A read-only entry is matched by URL alone, so a new URL adds another read-only entry
            // beside the existing ones.
            for (DataSourceInfo slave : route.slaves) {
                if (slave.dbConfig.getUrl().equals(config.getUrl())) {
                    old = slave;
                    break;
                }
            }
            if (old != null && old.sameAs(info)) {
                return;
            }
            // The new entry is added before the old one is removed, so a concurrent pickSlave
            // never finds the URL missing. When there is no old entry, remove(null) removes
            // nothing, because the list holds no nulls.
            route.slaves.add(info);
            route.slaves.remove(old);
        } else {
            old = route.master;
            if (old != null && old.sameAs(info)) {
                return;
            }
            route.master = info;
        }
        DataSourceChangedLogger.log("setup datasource: " + config);
        // The old pool is closed only after its replacement is in place and logged.
        if (old != null) {
            old.close();
        }
    }

    /**
     * The data source a statement of the route uses. A read takes a read-only data source, chosen
     * by load factor, when the route has one that is in time, and the read-write one otherwise.
     * InitCustomDataSource's setups are replayed before the first lookup and on a route not found.
     *
     * @throws KDException when the route has no data source for the statement
     */
    public static DataSourceInfo get(String tenantId, String accountId, String routeKey, boolean readOnly) {
        Route route = route(tenantId, accountId, routeKey);
        if (route != null) {
            DataSourceInfo master = route.master;
            if (readOnly) {
                DataSourceInfo slave = route.pickSlave();
                // When the route has no read-write entry, the picked read-only entry is used
                // without a delay check. When the picked entry is behind, the read falls back to
                // the master rather than trying another read-only entry.
                if (slave != null && (master == null || slave.isInTime(master))) {
                    return slave;
                }
            }
            if (master != null) {
                return master;
            }
        }
        // This is reached for an unknown route, or for a write on a route that has only read-only
        // entries. The message says "read-write" only for writes.
        throw new KDException(BosErrorCode.dataSource, "no " + (readOnly ? "" : "read-write ")
                + "datasource for tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey);
    }

    /**
     * The read-write config of the route first, then, with includeReadOnly, the read-only ones;
     * empty for an unknown route.
     */
    public static List<DBConfig> getDBConfigs(String tenantId, String accountId, String routeKey,
            boolean includeReadOnly) {
        Route route = route(tenantId, accountId, routeKey);
        List<DBConfig> configs = new ArrayList<>();
        if (route != null) {
            DataSourceInfo master = route.master;
            if (master != null) {
                configs.add(master.dbConfig);
            }
            if (includeReadOnly) {
                for (DataSourceInfo slave : route.slaves) {
                    configs.add(slave.dbConfig);
                }
            }
        }
        return configs;
    }

    private static Route route(String tenantId, String accountId, String routeKey) {
        if (!initialized) {
            replayInitCustomDataSource();
        }
        String key = key(tenantId, accountId, routeKey);
        Route route = routes.get(key);
        // Every miss replays again, so an unknown route costs one replay on each lookup before the
        // method returns null.
        if (route == null) {
            replayInitCustomDataSource();
            route = routes.get(key);
        }
        return route;
    }

    private static void replayInitCustomDataSource() {
        // The same lock guards InitCustomDataSource's list of setups.
        synchronized (InitCustomDataSource.class) {
            // Threads that saw the flag false before it was set each replay in turn under the
            // lock.
            initialized = true;
            InitCustomDataSource.init();
        }
    }

    private static String key(String tenantId, String accountId, String routeKey) {
        // Null parts print as "null", so a null tenant forms a distinct key, not a wildcard.
        return tenantId + '#' + accountId + '#' + routeKey;
    }

    @Override
    public String toString() {
        return dbConfig.toString();
    }

    private static final class Route {
        private volatile DataSourceInfo master;
        private final List<DataSourceInfo> slaves = new CopyOnWriteArrayList<>();

        private DataSourceInfo pickSlave() {
            // The pick works on a snapshot, so setups running meanwhile cannot change the list in
            // the middle of a pick.
            Object[] list = slaves.toArray();
            if (list.length < 2) {
                return list.length == 0 ? null : (DataSourceInfo) list[0];
            }
            int total = 0;
            for (Object slave : list) {
                // A load factor below 1 still counts as 1, so every entry gets some reads. For
                // example, factors 3, 0 and 1 weigh 3, 1 and 1, for a total of 5, and r falls in
                // 0..4. An r of 0 to 2 picks the first entry, 3 picks the second and 4 picks the
                // third.
                total += Math.max(((DataSourceInfo) slave).loadFactor, 1);
            }
            int r = ThreadLocalRandom.current().nextInt(total);
            for (Object slave : list) {
                r -= Math.max(((DataSourceInfo) slave).loadFactor, 1);
                if (r < 0) {
                    return (DataSourceInfo) slave;
                }
            }
            return (DataSourceInfo) list[0];
        }
    }
}
