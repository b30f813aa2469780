/*
 * Tracks one transaction scope and, when the handle is a root, decides how the transaction ends.
 * Joined handles reach the root's rollback flag, connection map and listeners through root. A
 * notSupported handle has no root and on close only leaves the stack. Closing a handle first
 * closes any newer scopes still open. A root then commits or rolls back each connection, releases
 * it, logs long writes and runs the listeners.
 */
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One scope opened by TX.required, TX.requiresNew or TX.notSupported; close ends it. The handle
 * that began a transaction (its root) holds the transaction's connections, one per route key, and
 * on close commits them, or rolls them back when the transaction was marked for rollback.
 */
public final class TXHandle implements AutoCloseable {

    private static final Log log = LogFactory.getLog("DB");
    private static final AtomicLong ids = new AtomicLong();
    /**
     * The threshold, in milliseconds, for the long-write warning in close.
     */
    private static final long LONG_WRITTED_MILLIS = 60000;

    private final long id = ids.incrementAndGet();
    private final String tag;
    private final String propagation;
    private final TXContext ctx;
    /**
     * The handle that began the transaction this scope runs in: itself for a new transaction, the
     * caller's root for a joined one, null for a scope without transaction.
     */
    private final TXHandle root;
    /**
     * Keeps insertion order, so connections are ended in the order their routes were first used;
     * it is null on handles that are not a root.
     */
    private final Map<String, DelegateConnection> connections;
    private List<TX.CommitListener> commitListeners;
    private boolean rollback;
    /**
     * Zero means no write has been noted yet; only the first call sets it.
     */
    private long writtedBeginTime;
    private boolean closed;

    TXHandle(TXContext ctx, String tag, String propagation, TXHandle joined, boolean newTX) {
        this.ctx = ctx;
        this.tag = tag;
        this.propagation = propagation;
        this.root = newTX ? this : joined;
        // Only a root gets a map; TX.connection reaches it through root, never through a joined
        // handle.
        this.connections = newTX ? new LinkedHashMap<>() : null;
    }

    public long id() {
        return id;
    }

    String getPropagation() {
        return propagation;
    }

    TXHandle getRoot() {
        return root;
    }

    Map<String, DelegateConnection> getConnections() {
        return connections;
    }

    void addCommitListener(TX.CommitListener listener) {
        if (commitListeners == null) {
            commitListeners = new ArrayList<>(2);
        }
        commitListeners.add(listener);
    }

    boolean isRollback() {
        // Reads the root's flag, so a mark made from any joined scope shows here; a handle without
        // a root never reports rollback.
        return root != null && root.rollback;
    }

    /**
     * Marks the transaction this scope runs in for rollback; it is rolled back when its root
     * closes.
     */
    public void markRollback() {
        if (root != null) {
            // Without a root there is no transaction, so the call is ignored.
            root.rollback = true;
        }
    }

    /**
     * Notes when the transaction first wrote; a root that ends more than a minute later logs a
     * warning.
     */
    public void __beginOfWrittedDuration() {
        if (writtedBeginTime == 0) {
            writtedBeginTime = System.currentTimeMillis();
        }
    }

    /**
     * Ends the scope (and any scope opened after it still open). A root commits or rolls back its
     * connections, returns them to their pools and, after a commit, calls the commit listeners.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Newer scopes left open are closed innermost first, so a requiresNew root among them ends
        // its own transaction before this one does.
        while (ctx.current() != null && ctx.current() != this) {
            ctx.current().close();
        }
        // The handle is removed and marked closed before the commit work, so a second close
        // returns at once, even after a failure below.
        ctx.pop(this);
        closed = true;
        // Joined and notSupported handles stop here; only the root ends the transaction.
        if (root != this) {
            return;
        }
        boolean commit = !rollback;
        SQLException failure = null;
        for (DelegateConnection con : connections.values()) {
            try {
                if (commit) {
                    con.txCommit();
                } else {
                    con.txRollback();
                }
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                }
                // After the first failure, the remaining connections are rolled back instead: with
                // routes r1, r2 and r3, if r2 fails to commit, r1 stays committed and r3 is rolled
                // back.
                commit = false;
            }
            // Each connection is released even when its commit or rollback failed, so the pool and
            // the thread's held count recover.
            try {
                con.release();
            } catch (SQLException e) {
                log.warn("DB close connection error: " + e.getMessage(), e);
            }
        }
        long writtedMillis = writtedBeginTime == 0 ? 0 : System.currentTimeMillis() - writtedBeginTime;
        if (writtedMillis > LONG_WRITTED_MILLIS) {
            // Example: a transaction that first wrote 75000 ms before its root closed is over
            // 60000, so it is logged.
            log.warn("TX " + id + "(" + tag + ") held its writes for " + writtedMillis + "ms on " + connections.keySet());
        }
        // Cleared so that a closed root keeps no released wrappers in its map.
        connections.clear();
        if (failure != null) {
            // Thrown only after every connection has been released; the commit listeners do not
            // run in that case.
            throw new IllegalStateException("TX " + id + "(" + tag + ") failed to end: " + failure.getMessage(), failure);
        }
        if (commit && commitListeners != null) {
            for (TX.CommitListener listener : commitListeners) {
                try {
                    // A failing listener is logged and the rest still run, because the transaction
                    // is already committed.
                    listener.onCommitted();
                } catch (RuntimeException e) {
                    log.warn("TX commit listener failed: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "TX" + id + "(" + tag + ", " + propagation + ")";
    }
}
