/*
 * Thread-scoped marker: creating one makes it the thread's current context and remembers the
 * previous one, which close restores.
 */
package kd.bos.db.sharding.tablerw;

import kd.bos.util.ThreadLocals;

@Deprecated
public class DBAnyRWContext implements AutoCloseable {
    /**
     * Holds the innermost open context for the thread; null when none is open.
     */
    private static final ThreadLocal<DBAnyRWContext> th = ThreadLocals.create();
    private DBAnyRWContext parent;

    private DBAnyRWContext() {
        this.parent = th.get();
        th.set(this);
    }

    @Override
    public void close() {
        // Restores this instance's parent, so close in reverse order of creation.
        th.set(parent);
    }

    public static DBAnyRWContext get() {
        return th.get();
    }

    public static DBAnyRWContext create() {
        return new DBAnyRWContext();
    }
}
