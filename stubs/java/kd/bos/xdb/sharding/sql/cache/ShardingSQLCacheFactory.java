// Stand-in for the platform's sharding engine module (XDB): gives the sharded SQL cache in use.
package kd.bos.xdb.sharding.sql.cache;

public interface ShardingSQLCacheFactory {

    ShardingSQLCache getShardingSQLCache();
}
