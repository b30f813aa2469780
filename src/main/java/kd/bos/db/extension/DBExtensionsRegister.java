/*
 * Static pass-through to DataSourceInfo for extensions that need a route's database configs.
 */
package kd.bos.db.extension;

import java.util.List;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceInfo;

/**
 * Answers the database configs of a route from the data source registry.
 */
public class DBExtensionsRegister {

    /**
     * The read-write config comes first, followed by the read-only ones when includeReadOnly is
     * set; an unknown route gives an empty list.
     */
    public static List<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, boolean includeReadOnly) {
        // The registry takes accountId before routeKey, the reverse of this method's parameter
        // order.
        return DataSourceInfo.getDBConfigs(tenantId, accountId, routeKey, includeReadOnly);
    }
}
