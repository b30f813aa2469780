/*
 * Registers a master and read-only pair for each database type: writable on database test and
 * read-only on each server's own system database. Checks that pre-detection accepts both pairs and
 * that the query factory returns the manager for that type. The factory must return the same
 * manager on a repeat call and null when the roles are swapped.
 */
package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.DBType;
import kd.bos.db.TestRoutes;

class ReplicationDelayTest {

    private static final String PG = "delay_pg";
    private static final String MY = "delay_my";

    static {
        // Each route key is registered twice, with the readOnly flag telling the entries apart.
        for (boolean readOnly : new boolean[]{false, true}) {
            InitCustomDataSource.setupDataSource(TestRoutes.TENANT, TestRoutes.ACCOUNT, PG, DBType.PostgreSQL,
                    "127.0.0.1", 5432, readOnly ? "postgres" : "test", "postgres", "", null, 1, readOnly);
            InitCustomDataSource.setupDataSource(TestRoutes.TENANT, TestRoutes.ACCOUNT, MY, DBType.MySQL,
                    "127.0.0.1", 3306, readOnly ? "mysql" : "test", "root", "", null, 1, readOnly);
        }
    }

    private static DataSourceInfo get(String route, boolean readOnly) {
        return DataSourceInfo.get(TestRoutes.TENANT, TestRoutes.ACCOUNT, route, readOnly);
    }

    @Test
    void delayManagersAnswerForPostgreSQLAndMySQLPairs() {
        for (String route : new String[]{PG, MY}) {
            DataSourceInfo master = get(route, false);
            DataSourceInfo slave = get(route, true);
            assertTrue(slave.getDBConfig().isReadOnly());
            // Pre-detection must accept each pair before a manager is asked for.
            assertTrue(ReplicationDelayPreDetectorFactory.get(master, slave).doDetect(master, slave));
            ReplicationDelayInfoManager manager = ReplicationDelayInfoQueryFactory.get(master, slave);
            // The factory picks the manager class by the database type of the route.
            assertSame(route == PG ? ReplicationDelayInfoManagerPGImpl.class
                    : ReplicationDelayInfoManagerMySQLImpl.class, manager.getClass());
            assertTrue(manager.isInTime());
            // The same master and replica give back the same instance; swapping their roles gives
            // null.
            assertSame(manager, ReplicationDelayInfoQueryFactory.get(master, slave));
            assertNull(ReplicationDelayInfoQueryFactory.get(slave, master));
        }
    }
}
