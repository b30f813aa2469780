/*
 * Keeps a per-thread chain of contexts in a ThreadLocal. isReadFromSlave, isAllowUseTempTable and
 * forceSetWriteMode all look only at the innermost context. A write in an auto context, or a
 * forced write, sends later reads of that same context to the read-write instance. Contexts may
 * close out of order without breaking the chain.
 */
package kd.bos.db.splittingread;

/**
 * The read/write mode of the current thread, for statements outside a transaction. In a read
 * context reads go to a route's read-only instance; in an auto read-write context they do until
 * the context writes; in a write context, and with no context, they go to the read-write one.
 * Writes always go to the read-write instance. Contexts nest: closing one brings back the one it
 * was opened in.
 */
public class ThreadReadWriteContext implements AutoCloseable {

    private static final ThreadLocal<ThreadReadWriteContext> current = new ThreadLocal<>();

    private enum Mode {
        READ, WRITE, AUTO
    }

    private final Mode mode;
    /**
     * Only shown by toString.
     */
    private final String key;
    private final ThreadReadWriteContext parent;
    /**
     * Set once by a write or by forceSetWriteMode, and never cleared.
     */
    private boolean writeForced;
    /**
     * Lets close skip contexts that were closed while an inner one was still open.
     */
    private boolean closed;

    private ThreadReadWriteContext(Mode mode, String key, ThreadReadWriteContext parent) {
        this.mode = mode;
        this.key = key;
        this.parent = parent;
    }

    private static ThreadReadWriteContext create(Mode mode, String key) {
        // The new context links to the current one, which close falls back to.
        ThreadReadWriteContext context = new ThreadReadWriteContext(mode, key, current.get());
        current.set(context);
        return context;
    }

    public static ThreadReadWriteContext createRead() {
        return create(Mode.READ, null);
    }

    public static ThreadReadWriteContext createRead(String key) {
        return create(Mode.READ, key);
    }

    public static ThreadReadWriteContext createWrite() {
        return create(Mode.WRITE, null);
    }

    public static ThreadReadWriteContext createAutoReadWrite() {
        return create(Mode.AUTO, null);
    }

    public static ThreadReadWriteContext createAutoReadWrite(String key) {
        return create(Mode.AUTO, key);
    }

    /**
     * The innermost open context of the thread, or null.
     */
    public static ThreadReadWriteContext get() {
        return current.get();
    }

    /**
     * Whether a statement outside a transaction goes to the read-only instance. A write (readOnly
     * false) never does, and turns an auto read-write context to the read-write instance for its
     * following reads.
     */
    public static boolean isReadFromSlave(boolean readOnly) {
        ThreadReadWriteContext context = current.get();
        if (context == null) {
            return false;
        }
        if (!readOnly) {
            // Only AUTO switches over. A READ context keeps sending its reads to the read-only
            // instance after a write.
            if (context.mode == Mode.AUTO) {
                context.writeForced = true;
            }
            return false;
        }
        // A forced write, or splitting switched off, sends every read to the read-write instance.
        if (context.writeForced || !SplittingReadConfig.isSplittingReadEnable()) {
            return false;
        }
        // && binds tighter than ||: READ always splits, while AUTO splits only when the auto
        // switch is on.
        return context.mode == Mode.READ
                || context.mode == Mode.AUTO && SplittingReadConfig.isSplittingAutoReadWrite();
    }

    /**
     * True in a read or auto read-write context, where a temp table makes the context write.
     */
    public static boolean isAllowUseTempTable() {
        ThreadReadWriteContext context = current.get();
        // False both with no context and in a WRITE context.
        return context != null && context.mode != Mode.WRITE;
    }

    /**
     * Sends the following reads of the current context to the read-write instance.
     */
    public static void forceSetWriteMode() {
        ThreadReadWriteContext context = current.get();
        if (context != null) {
            context.writeForced = true;
        }
    }

    /**
     * Ends this context; the innermost context still open becomes the current one.
     */
    @Override
    public void close() {
        // Marks this context first so the walk below skips it.
        closed = true;
        ThreadReadWriteContext context = current.get();
        // With A opened, then B inside it, closing A first leaves B current. Closing B then walks
        // past B and A to null.
        while (context != null && context.closed) {
            context = context.parent;
        }
        if (context == null) {
            // Removes the ThreadLocal entry so no empty value stays on the thread.
            current.remove();
        } else {
            current.set(context);
        }
    }

    @Override
    public String toString() {
        return "ThreadReadWriteContext(" + mode + (key == null ? "" : ", " + key) + (writeForced ? ", write" : "") + ')';
    }
}
