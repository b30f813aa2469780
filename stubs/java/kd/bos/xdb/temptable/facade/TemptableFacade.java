// Stand-in for the platform's sharding engine module (XDB): a temp table made for one statement,
// by its route and name, to be released after the statement.
package kd.bos.xdb.temptable.facade;

public final class TemptableFacade {
    private final String routeKey;
    private final String tableName;

    public TemptableFacade(String routeKey, String tableName) {
        this.routeKey = routeKey;
        this.tableName = tableName;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getTableName() {
        return tableName;
    }
}
