/*
 * Runs DB calls with xdb.enable set to true. isDatabaseShardedWorksAsFirstCall must be the first
 * DB call of the class. Another test checks that with SQL output on, a SqlLogger receives each
 * statement and a message per statement tagged with the route. The archive test checks that
 * configured tables are renamed to their archive copies in selects but not in updates.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Only the first test carries an order, so it runs before the unordered ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XDBTest {

    private static final String T = "t_xdb";
    private static final String A = "t_xdb_a";

    static {
        // Set at class load so it is present before the first DB call in any test.
        System.setProperty("xdb.enable", "true");
    }

    @Test
    @Order(1)
    void isDatabaseShardedWorksAsFirstCall() {
        try (RequestContextInfo r = TestRoutes.open()) {
            // An unsharded table must answer false even when this is the first call to touch xdb.
            assertFalse(DB.isDatabaseSharded(T));
            assertTrue(DB.isXDBEnable());
        }
    }

    @Test
    void roundTripRunsThroughXDBImpl() {
        List<String> messages = new ArrayList<>();
        List<String> queries = new ArrayList<>();
        // Keeps only select statements, as sql plus parameters, and every message.
        DB.setSqlLogger(new SqlLogger() {
            @Override
            public void logSQL(String sql, Object[] params) {
                if (sql.startsWith("select")) {
                    queries.add(sql + " " + Arrays.toString(params));
                }
            }

            @Override
            public void logMessage(String msg) {
                messages.add(msg);
            }
        });
        try (RequestContextInfo r = TestRoutes.open()) {
            // With output on, each of the six statements below yields one message, all prefixed
            // with the pg route key.
            DB.setSqlOut(true);
            DB.execute(TestRoutes.PG, "drop table if exists " + T);
            DB.execute(TestRoutes.PG, "create table " + T + " (id int primary key, name varchar(20))");
            assertTrue(DB.execute(TestRoutes.PG, "insert into " + T + " values (?, ?)", new Object[]{1, "a"}));
            assertEquals(1, DB.update(TestRoutes.PG, "update " + T + " set name = ? where id = ?", new Object[]{"b", 1}));
            assertEquals("b", DB.query(TestRoutes.PG, "select name from " + T + " where id = ?", new Object[]{1},
                    rs -> rs.next() ? rs.getString(1) : null));
            DB.execute(TestRoutes.PG, "drop table " + T);
            DB.setSqlOut(false);
        }
        // Cleared so later DB calls no longer write into these lists.
        DB.setSqlLogger(null);
        assertEquals(List.of("select name from " + T + " where id = ? [1]"), queries);
        assertEquals(6, messages.size());
        assertTrue(messages.stream().allMatch(m -> m.startsWith("xdb ----sql@pg")), messages::toString);
    }

    @Test
    void archiveRouteRenamesConfiguredTablesInSelectsOnly() {
        String child = A + "e";
        String other = A + "c";
        // The main table is written in upper case while the other names stay as created.
        String join = "select a.name, e.name, c.name from " + A.toUpperCase() + " a join " + child
                + " e on a.id = e.id join " + other + " c on a.id = c.id";
        ResultSetHandler<String> names = rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null;
        // Each table holds one row whose name is its own table name, so the join shows which table
        // each alias read.
        String[] tables = {A, A + "_arc", child, child + "_arc", other};
        DBRoute route = TestRoutes.PG;
        try (RequestContextInfo r = TestRoutes.open()) {
            for (String t : tables) {
                DB.execute(route, "drop table if exists " + t);
                DB.execute(route, "create table " + t + " (id int, name varchar(20))");
                DB.execute(route, "insert into " + t + " values (1, ?)", new Object[]{t});
            }
            // The main table and its child are configured for archiving. The third table is not,
            // so it is never renamed.
            ArchiveConfig main = ArchiveConfig.table("bd_xdb_a", A, A, "arc", 1, "id");
            ArchiveConfig.childrenTable("bd_xdb_ae", child, child, "id", "id", main, "id");
            try (ArchiveRoute ar = ArchiveRoute.create(route.getRouteKey(), "arc#_arc")) {
                ArchiveConfigLoaderImpl.setConfigs(main);
                DBArchiveRuntime.get().loadArchiveConfigs(true);
                // Under this archive route the two configured tables are read from their _arc
                // copies.
                assertEquals(A + "_arc " + child + "_arc " + other, DB.query(route, join, names));
                // Updates are not renamed: this changes the main table itself, which shows as u
                // once the configs are cleared.
                assertEquals(1, DB.update(route, "update " + A + " set name = 'u'"));
                // Setting no configs and reloading makes selects read the original tables again.
                ArchiveConfigLoaderImpl.setConfigs();
                DBArchiveRuntime.get().loadArchiveConfigs(true);
                assertEquals("u " + child + " " + other, DB.query(route, join, names));
            }
            for (String t : tables) {
                DB.execute(route, "drop table " + t);
            }
        }
    }
}
