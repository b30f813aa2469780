package kd.bos.db.archive;

/**
 * Loads the archive configs of the current account once through the runtime's loader.
 */
public final class DBArchiveManager {
    private static final DBArchiveManager INSTANCE = new DBArchiveManager();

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
                int loaded = DBArchiveRuntime.getArchiveConfigLoader().loadAll().size();
                runtime.getConfigLoaded().set(true);
                return loaded;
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
                int loaded = DBArchiveRuntime.getArchiveConfigLoader().loadIndexAll().size();
                runtime.getRouteLoaded().set(true);
                return loaded;
            } finally {
                runtime.getRouteLoadThread().set(null);
            }
        }
    }
}
