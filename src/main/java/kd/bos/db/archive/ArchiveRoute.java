/*
 * A per-thread chain of archive routes: create binds the route immediately and links it to the
 * route bound before, and close reinstates that one. Open it in try-with-resources on the thread
 * that runs the selects, so the binding cannot outlive the block.
 */
package kd.bos.db.archive;

/**
 * Binds an archive route to the current thread: while it is open, selects on routeKey read the
 * archive tables of archiveRouteKey.
 */
public class ArchiveRoute implements AutoCloseable {
    private static final ThreadLocal<ArchiveRoute> th = new ThreadLocal<>();
    private final ArchiveRoute parent;
    private final String routeKey;
    private final String archiveRouteKey;

    private ArchiveRoute(String routeKey, String archiveRouteKey) {
        this.routeKey = routeKey;
        this.archiveRouteKey = archiveRouteKey;
        this.parent = th.get();
        th.set(this);
    }

    public static ArchiveRoute create(String routeKey, String archiveRouteKey) {
        return new ArchiveRoute(routeKey, archiveRouteKey);
    }

    public static ArchiveRoute get() {
        return th.get();
    }

    public boolean isEffective() {
        // When either key is null the route is ineffective, yet it is still bound and still hides
        // its parent.
        return routeKey != null && archiveRouteKey != null;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getArchiveRouteKey() {
        return archiveRouteKey;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
