package kd.bos.db.archive;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Holds the archive configs of each account, loaded once through the runtime's loader.
 */
public final class DBArchiveManager {
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

    private final Map<String, Set<ArchiveConfig>> configs = new ConcurrentHashMap<>();
    private final Map<String, Set<ArchiveConfig>> indexConfigs = new ConcurrentHashMap<>();

    private DBArchiveManager() {
    }

    public static DBArchiveManager get() {
        return INSTANCE;
    }

    /**
     * Returns the number of configs loaded, or -1 when they were loaded before and no reload is
     * forced.
     */
    public int loadArchiveConfigs(boolean forceReload) {
        DBArchiveRuntime runtime = DBArchiveRuntime.get();
        synchronized (runtime.getConfigLoadLock()) {
            if (!forceReload && runtime.getConfigLoaded().get()) {
                return -1;
            }
            runtime.getConfigLoadThread().set(Thread.currentThread());
            try {
                Set<ArchiveConfig> loaded = DBArchiveRuntime.getArchiveConfigLoader().loadAll();
                configs.put(RequestContextInfo.get().getAccountId(), loaded);
                runtime.getConfigLoaded().set(true);
                return loaded.size();
            } finally {
                runtime.getConfigLoadThread().set(null);
            }
        }
    }

    public int loadArchiveIndexConfigs(boolean forceReload) {
        DBArchiveRuntime runtime = DBArchiveRuntime.get();
        synchronized (runtime.getRouteLoadLock()) {
            if (!forceReload && runtime.getRouteLoaded().get()) {
                return -1;
            }
            runtime.getRouteLoadThread().set(Thread.currentThread());
            try {
                Set<ArchiveConfig> loaded = DBArchiveRuntime.getArchiveConfigLoader().loadIndexAll();
                indexConfigs.put(RequestContextInfo.get().getAccountId(), loaded);
                runtime.getRouteLoaded().set(true);
                return loaded.size();
            } finally {
                runtime.getRouteLoadThread().set(null);
            }
        }
    }
}
