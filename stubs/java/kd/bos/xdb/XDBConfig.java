// Stand-in for the platform's sharding engine module (XDB): its configuration. It keeps the
// switches and hooks its own classes read; the stand-in shards nothing, so the others are taken
// and dropped.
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
    private static volatile BooleanSupplier xdbEnable;

    private volatile boolean enableSharding;
    private volatile boolean devMode;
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
    }

    public static void setupIDGenner(IDGenner idGenner) {
    }

    public static void setupXDBEnable(BooleanSupplier xdbEnable) {
        XDBConfig.xdbEnable = xdbEnable;
    }

    public static void setupGovernTimeout(Runnable governTimeout) {
    }

    public static void setupShardingRuntime(ShardingRuntime shardingRuntime) {
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setPkSeg(boolean pkSeg) {
    }

    public void setModMax(int modMax) {
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
    }

    public void setEnableLogStat(boolean enableLogStat) {
    }

    public void setSingleParallelSize(int singleParallelSize) {
    }

    public void setForceParallelConn(boolean forceParallelConn) {
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
    }

    public void setUseKSQL(boolean useKSQL) {
    }

    public void setKSqlTransfer(Object kSqlTransfer) {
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
