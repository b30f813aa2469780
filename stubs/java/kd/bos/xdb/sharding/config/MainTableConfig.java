// Stand-in for the platform's sharding engine module (XDB): the sharding config of a main table,
// with its entity and the database routes its shards are spread over.
package kd.bos.xdb.sharding.config;

import java.util.List;

public class MainTableConfig extends ShardingConfig {
    private final String entity;
    private final Options options;

    public MainTableConfig(String table, boolean enabled, String entity, List<String> dbRoutes) {
        super(table, table, enabled);
        this.entity = entity;
        this.options = new Options(new IndexRoute(dbRoutes));
    }

    public String getEntity() {
        return entity;
    }

    public Options getOptions() {
        return options;
    }

    public static final class Options {
        private final IndexRoute indexRoute;

        Options(IndexRoute indexRoute) {
            this.indexRoute = indexRoute;
        }

        public IndexRoute getIndexRoute() {
            return indexRoute;
        }
    }

    public static final class IndexRoute {
        private final List<String> dbRoutes;

        IndexRoute(List<String> dbRoutes) {
            this.dbRoutes = dbRoutes;
        }

        public List<String> getDbRoutes() {
            return dbRoutes;
        }
    }
}
