// Stand-in for the platform's sharding engine module (XDB): the cache of sharded SQL.
package kd.bos.xdb.sharding.sql.cache;

public interface ShardingSQLCache {

    void clear();
}
