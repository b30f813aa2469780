/*
 * A thread-local stack of markers. Opening one pushes it on the thread, and closing restores the
 * marker that was current when it opened.
 */
package kd.bos.db.sharding;

/**
 * While a context is open on a thread, loadShardingConfigs skips loading on that thread.
 */
public class SkipLoadShardingConfigContext implements AutoCloseable {
    private static final ThreadLocal<SkipLoadShardingConfigContext> th = new ThreadLocal<>();
    private final SkipLoadShardingConfigContext parent;

    private SkipLoadShardingConfigContext() {
        // Keeps the enclosing context so that close can bring it back.
        this.parent = th.get();
        th.set(this);
    }

    public static SkipLoadShardingConfigContext create() {
        return new SkipLoadShardingConfigContext();
    }

    public static SkipLoadShardingConfigContext get() {
        return th.get();
    }

    @Override
    public void close() {
        // Puts back the parent, or null at the outermost, so nested try-with-resources blocks
        // unwind in order.
        th.set(parent);
    }
}
