/*
 * Tests DB's statement methods on both routes: DDL, batch insert, update, delete and callback
 * queries, then 60 rounds that open and close prepared batches and statements, with failing SQL in
 * every round. It also checks that a table route key sends one table's statements to another
 * route. Finally it checks that bad SQL comes back as a KDException naming the SQL and its
 * parameters, and that the SQL logger records the statements.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class DBStatementTest {

    private static final String T = "t_stmt";

    @Test
    void statementsRunOnBothRoutesWithoutHoldingConnections() throws Exception {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                DB.execute(route, "drop table if exists " + T);
                // The boolean from execute is checked both ways: false for this create, and true
                // for the parameterised delete further down.
                assertFalse(DB.execute(route, "create table " + T + " (id int primary key, name varchar(20))"));
                assertEquals(3, DB.executeBatch(route, "insert into " + T + " values (?, ?)",
                        Arrays.asList(new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"})).length);
                assertEquals(3, TestRoutes.count(route, T));
                // Rows 2 and 3 have id > 1, so 2 rows change to x.
                assertEquals(2, DB.update(route, "update " + T + " set name = ? where id > ?", new Object[]{"x", 1}));
                // Removes row 3, leaving (1,a) and (2,x), which the query then reads back.
                assertTrue(DB.execute(route, "delete from " + T + " where id = ?", new Object[]{3}));
                List<String> names = DB.query(route, "select name from " + T + " where id <= ? order by id",
                        new Object[]{2}, rs -> {
                            List<String> l = new ArrayList<>();
                            while (rs.next()) {
                                l.add(rs.getString(1));
                            }
                            return l;
                        });
                assertEquals(Arrays.asList("a", "x"), names);
                // queryAlone runs the nested query and hands back its result, here x for id 2.
                assertEquals("x", DB.queryAlone(() -> DB.query(route, "select name from " + T + " where id = 2",
                        rs -> rs.next() ? rs.getString(1) : null)));
                // Each round inserts two rows and deletes them again, so the count stays at the
                // two rows left earlier; two failing statements also run in each round.
                for (int i = 0; i < 60; i++) {
                    try (PreparedBatch b = DB.prepareBatch(route, "insert into " + T + " values (?, ?)")) {
                        b.addBatch(10 + i, "p");
                        b.addBatch(100 + i, "q");
                        // executeBatch gives one count per added row.
                        assertEquals(2, b.executeBatch().length);
                    }
                    try (PreparedStatement ps = DB.prepareStatement(route, "delete from " + T + " where id in (?, ?)")) {
                        ps.setObject(1, 10 + i);
                        ps.setObject(2, 100 + i);
                        assertEquals(2, ps.executeUpdate());
                    }
                    assertEquals(2, TestRoutes.count(route, T));
                    // A missing table comes back as KDException for both update and query.
                    assertThrows(KDException.class, () -> DB.update(route, "update no_such_table set x = 1"));
                    assertThrows(KDException.class, () -> DB.query(route, "select x from no_such_table", rs -> 1));
                }
                DB.execute(route, "drop table " + T);
            }
        }
    }

    @Test
    void aTableRouteKeySendsThatTablesStatementsToItsRoute() {
        // Statements naming T_ROUTED go to route my although the route's own key is pg. The key is
        // upper-case and the SQL is lower-case, so the match ignores case.
        DBRoute route = new DBRoute("pg").setTableRouteKey("T_ROUTED", "my");
        try (RequestContextInfo r = TestRoutes.open()) {
            DB.execute(TestRoutes.MY, "drop table if exists t_routed");
            DB.execute(route, "create table t_routed (id int)");
            DB.update(route, "insert into t_routed values (?)", new Object[]{1});
            assertEquals(1, TestRoutes.count(TestRoutes.MY, "t_routed"));
            // The pg database never gets the table, which shows that the create went to my.
            assertFalse(DB.exitsTable(TestRoutes.PG, "t_routed"));
            assertEquals(1, TestRoutes.count(route, "t_routed"));
            DB.execute(TestRoutes.MY, "drop table t_routed");
        }
    }

    @Test
    void wrongSqlIsThrownAsDatabaseErrorAndLoggerReceivesStatements() {
        List<String> sqls = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        // Records each logged statement as its SQL followed by its parameter array, and records
        // each message.
        DB.setSqlLogger(new SqlLogger() {
            @Override
            public void logSQL(String sql, Object[] params) {
                sqls.add(sql + Arrays.toString(params));
            }

            @Override
            public void logMessage(String msg) {
                messages.add(msg);
            }
        });
        DB.setSqlOut(true);
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                sqls.clear();
                messages.clear();
                String bad = "select nope from no_such_table where id = ?";
                KDException e = assertThrows(KDException.class, () -> DB.query(route, bad, new Object[]{7}, rs -> 1));
                // The message starts with "SQL error: ", includes the driver's text naming the
                // table, and ends with the SQL and its parameters [7].
                assertTrue(e.getMessage().startsWith("SQL error: ") && e.getMessage().contains("no_such_table")
                        && e.getMessage().endsWith(", sql: " + bad + ", params: [7]"), e.getMessage());
                assertEquals(1, (int) DB.query(route, "select 1", rs -> rs.next() ? rs.getInt(1) : 0));
                // A query without parameters is logged with null params, so "select 1null" is
                // recorded.
                assertEquals(Arrays.asList(bad + "[7]", "select 1null"), sqls);
                assertEquals(2, messages.size());
                assertTrue(messages.get(1).contains("select 1"), messages.get(1));
                IllegalStateException x = new IllegalStateException();
                DB.setSqlOut(false);
                // An exception thrown inside the result-set callback comes back as the same
                // object, not wrapped in KDException.
                assertSame(x, assertThrows(IllegalStateException.class, () -> DB.query(route, "select 2", rs -> {
                    throw x;
                })));
                // With SQL output off, the statement still reaches logSQL but no message is
                // logged: 3 statements, and still 2 messages.
                assertEquals(3, sqls.size());
                assertEquals(2, messages.size());
                // Turned back on for the next route's round.
                DB.setSqlOut(true);
            }
        } finally {
            // Restores the shared logger settings even when an assertion fails, so later tests
            // start with SQL output off and no logger.
            DB.setSqlOut(false);
            DB.setSqlLogger(null);
        }
    }
}
