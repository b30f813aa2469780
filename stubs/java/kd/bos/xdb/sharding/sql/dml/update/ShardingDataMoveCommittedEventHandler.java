// Stand-in for the platform's sharding engine module (XDB): on moved data, the sharded SQL cached
// for the old shards is dropped.
package kd.bos.xdb.sharding.sql.dml.update;

import java.util.function.Consumer;

import kd.bos.xdb.XDBConfig;

public final class ShardingDataMoveCommittedEventHandler implements Consumer<ShardingDataMoveCommittedEvent> {

    @Override
    public void accept(ShardingDataMoveCommittedEvent event) {
        if (XDBConfig.getShardingSQLCacheFactory() != null) {
            XDBConfig.getShardingSQLCacheFactory().getShardingSQLCache().clear();
        }
    }
}
