// Stand-in for the platform's sharding engine module (XDB): its configuration. It keeps the
// switches and the platform hooks set on it; the stand-in shards nothing, so only the ones its
// own classes read have getters.
package kd.bos.xdb;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.cache.ShardingSQLCacheFactory;
import kd.bos.xdb.sharding.tablerw.ShardingRuntime;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;
import kd.bos.xdb.util.Closeable;

public final class XDBConfig {
    private static final XDBConfig instance = new XDBConfig();

    private static volatile TableManagerFactory tableManagerFactory;
    private static volatile ShardingSQLCacheFactory shardingSQLCacheFactory;
    private static volatile ShardingConfigProvider shardingConfigProvider;
    private static volatile Object shardingStrategyProvider;
    private static volatile Supplier<XDBExternal> externalSupplier;
    private static volatile Function<String, Closeable> dlock;
    private static volatile IDGenner idGenner;
    private static volatile BooleanSupplier xdbEnable;
    private static volatile Runnable governTimeout;
    private static volatile ShardingRuntime shardingRuntime;

    private volatile boolean enableSharding;
    private volatile boolean shardingSameGroupTable;
    private volatile boolean devMode;
    private volatile boolean pkSeg;
    private volatile int modMax;
    private volatile boolean enableLogShardingSQL;
    private volatile boolean enableLogNoShardingSQL;
    private volatile boolean enableLogStat;
    private volatile int singleParallelSize;
    private volatile boolean forceParallelConn;
    private volatile boolean enableParallelExecute;
    private volatile boolean useKSQL;
    private volatile Object kSqlTransfer;
    private volatile int queryFetchSize;
    private volatile int queryTimeoutSeconds;
    private volatile int waitRWseconds = 30;

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return instance;
    }

    /**
     * On when xdb.enable is set and the platform's own switch (setupXDBEnable) agrees.
     */
    public static boolean isXDBEnabled() {
        return instance.enableSharding && (xdbEnable == null || xdbEnable.getAsBoolean());
    }

    public static void setup(TableManagerFactory tableManagerFactory, ShardingSQLCacheFactory shardingSQLCacheFactory,
            ShardingConfigProvider shardingConfigProvider, Object shardingStrategyProvider, Supplier<XDBExternal> externalSupplier) {
        XDBConfig.tableManagerFactory = tableManagerFactory;
        XDBConfig.shardingSQLCacheFactory = shardingSQLCacheFactory;
        XDBConfig.shardingConfigProvider = shardingConfigProvider;
        XDBConfig.shardingStrategyProvider = shardingStrategyProvider;
        XDBConfig.externalSupplier = externalSupplier;
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return shardingConfigProvider;
    }

    public static ShardingSQLCacheFactory getShardingSQLCacheFactory() {
        return shardingSQLCacheFactory;
    }

    public static TableManager getTableManager() {
        return tableManagerFactory.getTableManager();
    }

    public static void setupDLock(Function<String, Closeable> dlock) {
        XDBConfig.dlock = dlock;
    }

    public static void setupIDGenner(IDGenner idGenner) {
        XDBConfig.idGenner = idGenner;
    }

    public static void setupXDBEnable(BooleanSupplier xdbEnable) {
        XDBConfig.xdbEnable = xdbEnable;
    }

    public static void setupGovernTimeout(Runnable governTimeout) {
        XDBConfig.governTimeout = governTimeout;
    }

    public static void setupShardingRuntime(ShardingRuntime shardingRuntime) {
        XDBConfig.shardingRuntime = shardingRuntime;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
        this.shardingSameGroupTable = shardingSameGroupTable;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setPkSeg(boolean pkSeg) {
        this.pkSeg = pkSeg;
    }

    public void setModMax(int modMax) {
        this.modMax = modMax;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public void setSingleParallelSize(int singleParallelSize) {
        this.singleParallelSize = singleParallelSize;
    }

    public void setForceParallelConn(boolean forceParallelConn) {
        this.forceParallelConn = forceParallelConn;
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
        this.enableParallelExecute = enableParallelExecute;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    public void setKSqlTransfer(Object kSqlTransfer) {
        this.kSqlTransfer = kSqlTransfer;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public int getWaitRWseconds() {
        return waitRWseconds;
    }

    public void setWaitRWseconds(int waitRWseconds) {
        this.waitRWseconds = waitRWseconds;
    }
}
