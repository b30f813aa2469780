/*
 * Gives each account a runtime object for archive work, reaching archive services only through
 * reflection. The static block creates the config loader and looks up four static methods by class
 * and method name. get() returns one shared instance per account id of the current
 * RequestContextInfo. Each instance holds a loaded flag, a lock and a loading-thread holder for
 * config loading and another set for route loading, exposed through getters so callers can
 * coordinate loading per account. The reflective wrappers and the load methods keep no per-account
 * state.
 */
package kd.bos.db.archive;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;

public final class DBArchiveRuntime {

    private static final ArchiveConfigLoader archiveConfigLoader;
    private static Method isAccountEnable;
    private static Method loadHasArchiveEntity;
    private static Method loadArchivePlanName;
    private static Method isLogEntity;

    static {
        // A failure in any lookup is thrown from the static initializer, so the JVM reports
        // ExceptionInInitializerError and later uses of the class fail.
        try {
            archiveConfigLoader = (ArchiveConfigLoader) Class
                .forName("kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl").newInstance();
            // Each method is later invoked with a null receiver, so it must be static.
            isAccountEnable = Class.forName("kd.bos.archive.config.AccountEnable").getMethod("isAccountEnable");

            Class<?> archiveServiceClass = Class.forName("kd.bos.archive.service.ArchiveService");
            loadHasArchiveEntity = archiveServiceClass.getMethod("loadHasArchiveEntity", String.class);
            loadArchivePlanName = archiveServiceClass.getMethod("loadArchivePlanName", String.class);

            Class<?> archiveReflectUtilClass = Class.forName("kd.bos.archive.ArchiveReflectUtil");
            isLogEntity = archiveReflectUtilClass.getMethod("isLogEntity", String.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Entries are added in get() and never removed here; ConcurrentHashMap rejects a null account
     * id with NullPointerException.
     */
    private static final Map<String, DBArchiveRuntime> instanceMap = new ConcurrentHashMap<>();

    private DBArchiveRuntime() {
    }

    public static DBArchiveRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // computeIfAbsent creates at most one instance per account, so all threads of an account
        // share the same flags and locks.
        return instanceMap.computeIfAbsent(accountId, key -> new DBArchiveRuntime());
    }

    // the archive config has been loaded
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();

    AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    Object getConfigLoadLock() {
        return configLoadLock;
    }

    // the archive route has been loaded
    private final AtomicBoolean routeLoaded = new AtomicBoolean();
    private final Object routeLoadLock = new Object();
    private final AtomicReference<Thread> routeLoadThread = new AtomicReference<>();

    public AtomicBoolean getRouteLoaded() {
        return routeLoaded;
    }

    public Object getRouteLoadLock() {
        return routeLoadLock;
    }

    public AtomicReference<Thread> getRouteLoadThread() {
        return routeLoadThread;
    }

    /**
     * Delegates to the DBArchiveManager singleton, not to this account's instance, and returns its
     * count unchanged.
     */
    public int loadArchiveConfigs(boolean forceReload) {
        return DBArchiveManager.get().loadArchiveConfigs(forceReload);
    }

    public int loadArchiveIndexConfigs(boolean forceReload) {
        return DBArchiveManager.get().loadArchiveIndexConfigs(forceReload);
    }

    /**
     * A null result fails when unboxed, and that error is wrapped like the invocation errors.
     */
    public boolean getArchiveAccountEnable() {
        try {
            return (Boolean) isAccountEnable.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the service result untyped; callers must cast it.
     */
    public Object loadHasArchiveEntity(String entityNumber) {
        try {
            return loadHasArchiveEntity.invoke(null, entityNumber);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object loadArchivePlanName(String archiveRouteKey) {
        try {
            return loadArchivePlanName.invoke(null, archiveRouteKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike getArchiveAccountEnable, a null result here is read as false.
     */
    public boolean isLogEntity(String entityNumber) {
        try {
            Object obj = isLogEntity.invoke(null, entityNumber);
            if (obj == null) {
                return false;
            }
            return (Boolean) obj;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The loader is static, so every account shares it.
     */
    public static ArchiveConfigLoader getArchiveConfigLoader() {
        return archiveConfigLoader;
    }

}
