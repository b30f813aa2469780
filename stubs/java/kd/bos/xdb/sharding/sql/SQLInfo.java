// Stand-in for the platform's sharding engine module (XDB): one statement it would run, with its
// route (empty for the caller's route) and the shard table it reads (null when unsharded).
package kd.bos.xdb.sharding.sql;

public final class SQLInfo {
    private final String dbRoute;
    private final String sql;
    private final Object[] params;
    private final String shardingTable;

    public SQLInfo(String dbRoute, String sql, Object[] params, String shardingTable) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
        this.shardingTable = shardingTable;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public String getShardingTable() {
        return shardingTable;
    }
}
