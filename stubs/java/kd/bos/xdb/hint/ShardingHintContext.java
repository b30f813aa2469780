// Stand-in for the platform's sharding engine module (XDB): a thread-bound hint naming the shard
// indexes a statement targets. No caller of this library binds one, so get() gives null here.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.config.ShardingConfig;

public abstract class ShardingHintContext {

    public static ShardingHintContext get() {
        return null;
    }

    public abstract boolean isSkipHint();

    public abstract long[] tryShardingIndex(ShardingConfig config);
}
