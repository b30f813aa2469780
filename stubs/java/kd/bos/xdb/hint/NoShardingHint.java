// Stand-in for the platform's sharding engine module (XDB): the hint that keeps a statement from
// being sharded. The stand-in shards nothing, so the statement is already unsharded and is given
// back as it is.
package kd.bos.xdb.hint;

public final class NoShardingHint {

    private NoShardingHint() {
    }

    public static String genNoShardingSQL(String sql) {
        return sql;
    }
}
