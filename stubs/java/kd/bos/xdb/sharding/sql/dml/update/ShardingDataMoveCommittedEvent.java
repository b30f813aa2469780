// Stand-in for the platform's sharding engine module (XDB): the event sent when moved sharded data
// is committed. The stand-in moves no data, so it sends none.
package kd.bos.xdb.sharding.sql.dml.update;

public final class ShardingDataMoveCommittedEvent {
}
