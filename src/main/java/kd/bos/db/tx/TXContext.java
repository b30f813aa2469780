/*
 * Stacks the thread's open TXHandles with the innermost on top; the root of the top handle tells
 * TX whether statements run in a transaction. TX pushes the handles and TXHandle.close removes
 * them.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The transaction scopes of one thread, innermost first.
 */
public final class TXContext {

    /**
     * Static, so every thread's context returns the same object.
     */
    private static final TXImplicitObject implicitObject = new TXImplicitObject();

    private final Deque<TXHandle> handles = new ArrayDeque<>();

    TXHandle current() {
        return handles.peek();
    }

    void push(TXHandle handle) {
        handles.push(handle);
    }

    void pop(TXHandle handle) {
        // Removes the first equal entry wherever it sits, not just from the top; TXHandle does not
        // override equals, so the match is by identity.
        handles.remove(handle);
    }

    /**
     * The root handle of the transaction the thread runs in, null outside a transaction.
     */
    public TXHandle __peekTMRoot() {
        TXHandle h = handles.peek();
        // Example: with required and then notSupported open, this returns null; with required and
        // then required open, it returns the first handle.
        return h == null ? null : h.getRoot();
    }

    /**
     * Whether the transaction the thread runs in is marked for rollback.
     */
    public boolean isRollback() {
        TXHandle h = handles.peek();
        return h != null && h.isRollback();
    }

    public TXImplicitObject getImplicitObject() {
        return implicitObject;
    }
}
