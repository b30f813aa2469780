// Stand-in for the platform's sharding engine module (XDB): a thread-bound hint naming the shard
// indexes a statement targets.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.config.ShardingConfig;

public final class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> th = new ThreadLocal<>();

    private final ShardingHintContext parent;
    private final boolean skipHint;
    private final long[] shardingIndex;

    private ShardingHintContext(boolean skipHint, long[] shardingIndex) {
        this.parent = th.get();
        this.skipHint = skipHint;
        this.shardingIndex = shardingIndex;
        th.set(this);
    }

    /**
     * Binds a hint to the thread until close; skipHint marks a hint that is to be ignored.
     */
    public static ShardingHintContext create(boolean skipHint, long... shardingIndex) {
        return new ShardingHintContext(skipHint, shardingIndex);
    }

    public static ShardingHintContext get() {
        return th.get();
    }

    public boolean isSkipHint() {
        return skipHint;
    }

    /**
     * The hinted indexes; the stand-in holds no sharding strategy, so the config does not narrow them.
     */
    public long[] tryShardingIndex(ShardingConfig config) {
        return shardingIndex;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
