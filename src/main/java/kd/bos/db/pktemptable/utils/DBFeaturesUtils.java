/*
 * Caches, per tenant, account and route, whether the MySQL server allows LOAD DATA LOCAL INFILE.
 * The server is asked once, and the answer is reused for the life of the process.
 */
package kd.bos.db.pktemptable.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;

/**
 * Features of a route's database server, asked once per tenant, account and route.
 */
public final class DBFeaturesUtils {

    /**
     * Holds false answers too, and nothing shown ever removes an entry.
     */
    private static final Map<String, Boolean> LOAD_DATA_INFILE = new ConcurrentHashMap<>();

    private DBFeaturesUtils() {
    }

    /**
     * @return whether the MySQL server takes LOAD DATA LOCAL INFILE (its local_infile variable)
     */
    public static boolean supportedLoadDataInfile(DBRoute route) {
        RequestContextInfo rc = RequestContextInfo.get();
        String key = rc.getTenantId() + '#' + rc.getAccountId() + '#' + route.getRouteKey();
        // Only the first caller for a key runs the query. No row gives false; ON in any case, or
        // 1, in the value column gives true.
        return LOAD_DATA_INFILE.computeIfAbsent(key, k -> DB.query(route, "/*dialect*/SHOW VARIABLES LIKE 'local_infile'",
                rs -> rs.next() && ("ON".equalsIgnoreCase(rs.getString(2)) || "1".equals(rs.getString(2)))));
    }
}
