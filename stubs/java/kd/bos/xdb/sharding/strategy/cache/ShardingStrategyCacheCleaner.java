// Stand-in for the platform's sharding engine module (XDB): the cleaner of its sharding strategy
// cache. The stand-in shards nothing and keeps no strategy cache, so there is nothing to subscribe.
package kd.bos.xdb.sharding.strategy.cache;

public final class ShardingStrategyCacheCleaner {

    private ShardingStrategyCacheCleaner() {
    }

    public static void initEventBus() {
    }
}
