/*
 * Checks that tenant listeners hear add, change and remove events driven by ZooKeeper keys, each
 * event once and in a fixed order. The test starts an in-process ZooKeeper, points configUrl at
 * its /tl path and writes JSON to keys under it. heard gets one line per callback, giving the
 * tenant number and the first route key.
 */
package kd.bos.tenant.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class TenantListenerManagerTest {

    /**
     * Callbacks may run on threads other than the test's, so the list must be thread-safe.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private TenantListener listener(String name) {
        return new TenantListener() {
            public void onTenantAccountsAdded(TenantListenerInfo info) {
                hear(name + " added", info);
            }

            public void onTenantAccountsRemoved(TenantListenerInfo info) {
                hear(name + " removed", info);
            }

            public void onTenantChanged(TenantListenerInfo info) {
                hear(name + " changed", info);
            }
        };
    }

    private void hear(String what, TenantListenerInfo info) {
        heard.add(what + " " + info.getTenantnumber() + " " + info.getAccountList().get(0).getDBInstanceList().get(0).getRouteKey());
    }

    /**
     * Creates or overwrites the key, then polls up to 100 times at 50 ms until heard holds the
     * expected number of lines. On timeout it returns without failing, and the final assertion
     * catches the gap.
     */
    private void set(CuratorFramework zk, String key, String value, int expected) throws Exception {
        zk.create().orSetData().creatingParentsIfNeeded().forPath("/tl/cluster1/" + key,
                value.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 100 && heard.size() < expected; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void eachListenerHearsEachChangeOnceInOrder() throws Exception {
        InstanceSpec spec = new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1");
        try (TestingServer server = new TestingServer(spec, true)) {
            System.setProperty("configUrl", server.getConnectString() + "/tl");
            // The tenant data is written first with 0 expected, so set returns at once, before any
            // listener exists.
            CuratorFramework zk = ZKFactory.getZKClient(server.getConnectString());
            set(zk, "mc.tenant.tenant_a.data", "[{\"datacenterid\":\"1\",\"instancelist\":[{\"routekey\":\"n1\"}]}]", 0);
            // b is added first with 1 and a after it with no number, yet a hears each event before
            // b. So this argument, not the order of adding, decides who hears first.
            TenantListenerManager.addTenantListener(listener("b"), 1);
            TenantListenerManager.addTenantListener(listener("a"));
            set(zk, "mc.tenant.ids", "[{\"tenantid\":\"11\",\"tenantnumber\":\"tenant_a\"}]", 2);
            set(zk, "mc.tenant.tenant_a.data", "[{\"datacenterid\":\"1\",\"instancelist\":[{\"routekey\":\"n2\"}]}]", 4);
            set(zk, "mc.tenant.ids", "[]", 6);
            // Listing tenant_a gives added with n1, new data gives changed with n2, and an empty
            // list gives removed, still with n2.
            assertEquals(List.of("a added tenant_a n1", "b added tenant_a n1", "a changed tenant_a n2", "b changed tenant_a n2",
                    "a removed tenant_a n2", "b removed tenant_a n2"), heard);
        }
    }
}
