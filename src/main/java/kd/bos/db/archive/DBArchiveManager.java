/*
 * A singleton that loads archive configs through DBArchiveRuntime's loader and caches them, keyed
 * by the runtime that DBArchiveRuntime.get returns for the current account. Loads on the same
 * runtime are serialized on its lock, and a loaded flag turns repeat calls into no-ops unless a
 * reload is forced. Index configs are loaded the same way under a separate lock, flag and thread
 * slot, and only their count is returned.
 */
package kd.bos.db.archive;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Loads the archive configs of the current account once through the runtime's loader, and keeps
 * them per account.
 */
public final class DBArchiveManager {
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();
    private final Map<DBArchiveRuntime, Set<ArchiveConfig>> archiveConfigs = new ConcurrentHashMap<>();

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
            // The flag is checked inside the lock, so two threads racing on first use load only
            // once.
            if (!forceReload && runtime.getConfigLoaded().get()) {
                return -1;
            }
            // The loading thread is recorded for the duration of the load and cleared in finally,
            // even when the loader throws.
            runtime.getConfigLoadThread().set(Thread.currentThread());
            try {
                Set<ArchiveConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().loadAll();
                archiveConfigs.put(runtime, configs);
                // The flag is set only after a successful load. A failing loader leaves it false,
                // so the next call tries again, and the configs cached before stay in place.
                runtime.getConfigLoaded().set(true);
                return configs.size();
            } finally {
                runtime.getConfigLoadThread().set(null);
            }
        }
    }

    /**
     * The configs last loaded for the current account; none before the first load.
     */
    public Set<ArchiveConfig> getArchiveConfigs() {
        return archiveConfigs.getOrDefault(DBArchiveRuntime.get(), Collections.emptySet());
    }

    public int loadArchiveIndexConfigs(boolean forceReload) {
        DBArchiveRuntime runtime = DBArchiveRuntime.get();
        synchronized (runtime.getRouteLoadLock()) {
            if (!forceReload && runtime.getRouteLoaded().get()) {
                return -1;
            }
            runtime.getRouteLoadThread().set(Thread.currentThread());
            try {
                int loaded = DBArchiveRuntime.getArchiveConfigLoader().loadIndexAll().size();
                runtime.getRouteLoaded().set(true);
                return loaded;
            } finally {
                runtime.getRouteLoadThread().set(null);
            }
        }
    }
}
