/*
 * Tests MCApiUtil against management center data. One test builds an Account from a map in the
 * center's reply form, registers its instances as data sources and runs "select 1" on each route.
 * The other test calls an API on MCStubServer and checks three things: the login token is reused,
 * a call fails once the token expires, and the next call logs in again.
 */
package kd.bos.dc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.mc.stub.MCStubServer;

import org.junit.jupiter.api.Test;

class MCApiUtilTest {

    /**
     * One instance entry with an empty password; loadfactor is given as the text "2", which the
     * account reads as the number 2.
     */
    private static Map<String, Object> instance(String route, String type, int port, String user) {
        return Map.of("routekey", route, "readonly", "0", "dbinsatnce", "test", "dbip", "127.0.0.1",
                "dbport", port, "dbuser", user, "dbpassword", "", "dbtype", type, "loadfactor", "2");
    }

    @Test
    void accountInstancesServeAsDataSources() {
        // a cluster instance gives its addresses in dburl and no port
        Map<String, Object> cluster = Map.of("routekey", "tmc_cluster", "readonly", "0", "dbinsatnce", "test",
                "dbuser", "root", "dbpassword", "", "dbtype", "2", "isCluster", true, "dburl", "127.0.0.1:3306");
        Account account = MCApiUtil.getAccount(Map.of("datacenterid", "tmc_acc", "instancelist",
                List.of(instance("tmc_pg", "1", 5432, "postgres"), instance("tmc_my", "2", 3306, "root"), cluster)));
        assertEquals(2, account.getDBInstanceList().get(0).getLoadFactor());
        // The request context below uses this same tenant and account id.
        account.setTenantId("tmc");
        DataSourceInfo.setupDataSource(List.of(account));
        try (RequestContextInfo r = new RequestContextInfo("tmc", "tmc_acc").setupThreadRequestContext()) {
            for (String route : new String[] {"tmc_pg", "tmc_my", "tmc_cluster"}) {
                // Each route key opens its own instance. A returned 1 shows the connection works;
                // -1 would mean no row came back.
                assertEquals(1, (int) DB.query(DBRoute.of(route), "select 1", null, rs -> rs.next() ? rs.getInt(1) : -1));
            }
        }
    }

    @Test
    void expiredTokenLogsInAgain() throws Exception {
        System.setProperty("tmc_mc_auth_login_appId", "app");
        System.setProperty("tmc_mc_auth_login_appVal", "secret");
        try (MCStubServer server = MCStubServer.start();
                RequestContextInfo r = new RequestContextInfo("tmc", "tmc_acc").setupThreadRequestContext()) {
            // Set after start, once the stub's URL is known.
            System.setProperty("mc.server.url", server.getUrl());
            server.setData("/api/getTenants.do", List.of("tmc"));
            assertEquals(List.of("tmc"), MCApiUtil.getMCAPIInfo("/api/getTenants.do", true, null, Map.of()));
            assertEquals(List.of("tmc"), MCApiUtil.getMCAPIInfo("/api/getTenants.do", true, null, Map.of()));
            // The second call reused the token from the first login.
            assertEquals(1, server.getLoginCount());
            server.expireTokens();
            // After the tokens expire, one call fails and the next logs in again, which makes two
            // logins.
            assertThrows(KDException.class, () -> MCApiUtil.getMCAPIInfo("/api/getTenants.do", true, null, Map.of()));
            assertEquals(List.of("tmc"), MCApiUtil.getMCAPIInfo("/api/getTenants.do", true, null, Map.of()));
            assertEquals(2, server.getLoginCount());
        }
    }
}
