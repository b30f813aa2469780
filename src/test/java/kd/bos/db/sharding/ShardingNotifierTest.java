/*
 * Checks that sharding notices travel through an in-process ZooKeeper server. The static block
 * starts the server before any test and points configUrl at it, and AfterAll closes it. One test
 * limits writes to a table, checks the limit locally, at a second runtime fed by a listener and in
 * the confirmation records, then lifts the limit. The other test checks that a reload notice
 * reaches a config listener exactly once.
 */
package kd.bos.db.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestRoutes;
import kd.bos.db.sharding.configchanged.DBShardingConfigInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablerw.DBTableRWInfo;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.instance.Instance;

class ShardingNotifierTest {

    private static final String T = "t_sharding_rw";
    private static final TestingServer ZK;

    static {
        try {
            ZK = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                    Map.of("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("configUrl", ZK.getConnectString());
    }

    @AfterAll
    static void stop() throws Exception {
        ZK.close();
    }

    @Test
    void tableRWLimitReachesOtherListenerThroughZooKeeper() throws Exception {
        // A second runtime for the same tenant under another account name. The listener below
        // copies every notice into it, so it plays the part of another node.
        DBShardingRuntime node2 = DBShardingRuntime.get(TestRoutes.TENANT, "acc_node2");
        BlockingQueue<DBTableRWInfo> received = new LinkedBlockingQueue<>();
        DBTableRWNotifier.registTableRWListener(ti -> {
            node2.setTableRWAtCurrentNode(ti.isReadable(), ti.isWritable(), ti.getTableName());
            received.add(ti);
        });
        try (RequestContextInfo r = TestRoutes.open()) {
            DBShardingRuntime here = DBShardingRuntime.get();
            // The name is sent upper-cased while later checks use lower case. The returned string
            // is the key that the confirm calls look up.
            String fired = ShardingManager.get().notifyLimitTableRW(T.toUpperCase(), false);
            assertFalse(here.canWriteTable(T + "$2"));
            // waitForWriteable blocks while writes are limited, so it runs on another thread and
            // must still be pending until the limit is lifted.
            CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> here.waitForWriteable(T));
            DBTableRWInfo ti = received.poll(10, TimeUnit.SECONDS);
            assertEquals(TestRoutes.ACCOUNT + " " + T + " false", ti.getAccountId() + " " + ti.getTableName() + " " + ti.isWritable());
            // This instance has confirmed the notice, so all are confirmed and it is the only
            // notifier. The unknown key below shows the same instance still awaited.
            ZKWatichConfirmNotifier confirmed = DBTableRWNotifier.confirmNotifierTableRW("bd_sharding_entity", T, fired);
            assertTrue(confirmed.isConfirmAll() && confirmed.getHasNotifier().equals(Set.of(Instance.getInstanceId())));
            ZKWatichConfirmNotifier pending = DBTableRWNotifier.confirmNotifierTableRW("bd_sharding_entity", T, fired + "x");
            assertFalse(pending.isConfirmAll());
            assertEquals(Set.of(Instance.getInstanceId()), pending.getTobeNotifier());
            // The limit notice leaves the second runtime with neither read nor write.
            assertFalse(node2.canWriteTable(T) || node2.canReadTable(T) || waiting.isDone());
            ShardingManager.get().notifyLimitTableRW(T, true);
            // Lifting the limit must release the waiter within five seconds, or get throws.
            waiting.get(5, TimeUnit.SECONDS);
            assertTrue(received.poll(10, TimeUnit.SECONDS).isWritable() && node2.canWriteTable(T) && here.canWriteTable(T));
        }
    }

    @Test
    void reloadNoticeReachesConfigListener() throws Exception {
        BlockingQueue<DBShardingConfigInfo> received = new LinkedBlockingQueue<>();
        DBShardingConfigNotifier.registReloadShardingConfigListener(received::add);
        try (RequestContextInfo r = TestRoutes.open()) {
            ShardingManager.get().notifyReloadShardingConfig("bd_sharding_entity");
        }
        DBShardingConfigInfo si = received.poll(10, TimeUnit.SECONDS);
        assertEquals("bd_sharding_entity " + TestRoutes.TENANT + " " + TestRoutes.ACCOUNT,
                si.getEntityName() + " " + si.getTenantId() + " " + si.getAccountId());
        // No second copy of the notice arrives within a second.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }
}
