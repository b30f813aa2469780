/*
 * Checks the high-batch path of DB.executeBatch. While a DBHighBatchContext is open, single-row
 * inserts and key-only updates and deletes on the PostgreSQL route are expected to run as high
 * batch. Other SQL shapes, small batches and the MySQL route fall back to a plain batch, and the
 * result's failed message records why. Each test rebuilds t_high_batch through reset and runs
 * batch. It then compares table with expected(rows) in the same id|name|amt form, so edits made to
 * the Java list must mirror what the SQL did.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.highbatch.BatchSqlType;
import kd.bos.xdb.highbatch.DBHighBatchContext;
import kd.bos.xdb.highbatch.HighBatchResult;

class HighBatchTest {

    private static final String T = "t_high_batch";
    private static final String INSERT = "insert into " + T + " (id, name, amt) values (?, ?, ?)";

    static {
        // Set in a static block so it is in place before the first batch. The 10-row delete below
        // must report "threshold", while 16, 22 and 25-row batches run as high batch, so a batch
        // has to be larger than this value.
        System.setProperty("xdb.highbatch.size", "10");
    }

    /**
     * Covers from..to inclusive, so index i-1 always holds id i. The tests rely on this when they
     * patch or cut the list by index.
     */
    private static List<Object[]> rows(int from, int to, IntFunction<Object[]> row) {
        List<Object[]> l = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            l.add(row.apply(i));
        }
        return l;
    }

    private static Object[] row(int i) {
        // Every fifth name is null and the rest carry a double quote, a comma and a newline, which
        // need quoting when rows are streamed as text. amt is i plus .25 (7 gives 7.25), which
        // decimal(12,2) stores exactly, so the read-back string matches.
        return new Object[]{i, i % 5 == 0 ? null : "n\"a, " + i + "\n", new BigDecimal(i + ".25")};
    }

    private static void reset(DBRoute route) {
        DB.execute(route, "drop table if exists " + T);
        DB.execute(route, "create table " + T + " (id int primary key, name varchar(50), amt decimal(12,2))");
    }

    private static List<String> table(DBRoute route) {
        // Reads rows in id order. A null name comes back from getString as null and concatenates
        // to "null", the same text expected produces.
        return DB.query(route, "select id, name, amt from " + T + " order by id", rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getInt(1) + "|" + rs.getString(2) + "|" + rs.getBigDecimal(3));
            }
            return l;
        });
    }

    private static List<String> expected(List<Object[]> rows) {
        List<String> l = new ArrayList<>();
        for (Object[] r : rows) {
            // Same format as table: a null r[1] prints "null" and a BigDecimal prints plainly,
            // e.g. 1|n"a, 1 plus newline|1.25.
            l.add(r[0] + "|" + r[1] + "|" + r[2]);
        }
        return l;
    }

    /** Runs the batch with a context bound and returns its result. */
    private static HighBatchResult batch(DBRoute route, String sql, List<Object[]> rows, int[] counts) {
        // The context has to be open while executeBatch runs and is read before it closes. A null
        // counts skips the check of the returned update counts.
        try (DBHighBatchContext ctx = DBHighBatchContext.create(null)) {
            int[] ret = DB.executeBatch(route, sql, rows);
            if (counts != null) {
                assertArrayEquals(counts, ret);
            }
            return ctx.getHighBatchResult();
        }
    }

    private static int[] ones(int n) {
        int[] a = new int[n];
        Arrays.fill(a, 1);
        return a;
    }

    @Test
    void insertOverBatchSizeGoesByCopyOnPostgresAndPlainOnMariaDb() {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                reset(route);
                List<Object[]> rows = rows(1, 25, HighBatchTest::row);
                // Only the PostgreSQL route must return one count per row. On MySQL the result
                // must say "Unsupported dbType", yet the table comparison shows the plain batch
                // still inserted all 25 rows.
                HighBatchResult res = batch(route, INSERT, rows, route == TestRoutes.PG ? ones(25) : null);
                assertEquals(route == TestRoutes.PG, res.isHighBatch(), res.toString());
                if (route == TestRoutes.PG) {
                    assertEquals(BatchSqlType.insert, res.getBatchSqlType());
                } else {
                    assertTrue(res.getFailedMsg().toString().contains("Unsupported dbType"), res.toString());
                }
                assertEquals(expected(rows), table(route));
                DB.execute(route, "drop table " + T);
            }
        }
    }

    @Test
    void updateAndDeleteByKeyChangeExactlyTheGivenRows() {
        try (RequestContextInfo r = TestRoutes.open()) {
            DBRoute pg = TestRoutes.PG;
            reset(pg);
            List<Object[]> rows = rows(1, 40, HighBatchTest::row);
            // The 40 seed rows go in without a context, so only the update and delete below are
            // measured.
            DB.executeBatch(pg, INSERT, rows);
            // Ids 5..20 give 16 rows, each setting a new name and a null amt. The loop below
            // patches list indexes 4..19 to the same values.
            HighBatchResult res = batch(pg, "update " + T + " set name = ?, amt = ? where id = ?",
                    rows(5, 20, i -> new Object[]{"u" + i, null, i}), ones(16));
            assertTrue(res.isHighBatch() && res.getBatchSqlType() == BatchSqlType.update, res.toString());
            for (int i = 5; i <= 20; i++) {
                rows.set(i - 1, new Object[]{i, "u" + i, null});
            }
            // key 99 is absent: COPY reports SUCCESS_NO_INFO for all rows, a plain batch would give 1s and a 0
            int[] noInfo = new int[22];
            Arrays.fill(noInfo, Statement.SUCCESS_NO_INFO);
            // Ids 10..30 plus 99 in place of 31 make 22 rows, matching the 22 expected counts.
            res = batch(pg, "delete from " + T + " where id = ?", rows(10, 31, i -> new Object[]{i == 31 ? 99 : i}),
                    noInfo);
            assertTrue(res.isHighBatch() && res.getBatchSqlType() == BatchSqlType.delete, res.toString());
            // subList(9, 30) removes indexes 9..29, which are ids 10..30, the 21 rows actually
            // deleted. Id 31 stays because 99 was sent instead.
            rows.subList(9, 30).clear();
            assertEquals(expected(rows), table(pg));
            DB.execute(pg, "drop table " + T);
        }
    }

    @Test
    void uncheckedSqlFallsBackToPlainBatchWithReason() {
        try (RequestContextInfo r = TestRoutes.open()) {
            DBRoute pg = TestRoutes.PG;
            reset(pg);
            // A multi-row VALUES insert is refused as not a single row insert. The plain batch
            // still inserts 24 rows: ids 1..12 and 101..112.
            HighBatchResult res = batch(pg, "insert into " + T + " (id, name) values (?, ?), (?, ?)",
                    rows(1, 12, i -> new Object[]{i, "a", i + 100, "b"}), null);
            assertTrue(res.getFailedMsg().toString().contains("single row insert"), res.toString());
            assertEquals(24, TestRoutes.count(pg, T));
            // The extra amt condition makes the WHERE more than a key match. amt was never set, so
            // each of ids 1..12 still updates one row.
            res = batch(pg, "update " + T + " set name = ? where id = ? and amt is null",
                    rows(1, 12, i -> new Object[]{"x", i}), ones(12));
            assertTrue(res.getFailedMsg().toString().contains("WHERE"), res.toString());
            // A literal in WHERE makes the statement not fully parameterized. It still deletes ids
            // 1..12, whose name is now 'x'.
            res = batch(pg, "delete from " + T + " where id = ? and name = 'x'", rows(1, 12, i -> new Object[]{i}), null);
            assertTrue(res.getFailedMsg().toString().contains("parameterized"), res.toString());
            // Ten rows fall under the size threshold. Deleting ids 101..110 leaves 111 and 112,
            // hence the count of 2.
            res = batch(pg, "delete from " + T + " where id = ?", rows(101, 110, i -> new Object[]{i}), ones(10));
            assertTrue(res.getFailedMsg().toString().contains("threshold"), res.toString());
            assertEquals(2, TestRoutes.count(pg, T));
            DB.execute(pg, "drop table " + T);
        }
    }
}
