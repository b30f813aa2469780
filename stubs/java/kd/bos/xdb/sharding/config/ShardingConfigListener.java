// Stand-in for the platform's sharding engine module (XDB): told when configs are added or removed.
package kd.bos.xdb.sharding.config;

public interface ShardingConfigListener {

    void onAdded(ShardingConfig... scs);

    void onRemoved(ShardingConfig... scs);
}
