/*
 * Tests, on both test routes, that DB's dataset queries and SqlBuilder queries return the expected
 * rows and give their pooled connections back. Each database test opens a request context and
 * rebuilds a three-row table with setup. After the steps that matter it reads the Hikari pool's
 * active-connection count through active(), so a query that keeps a connection fails that count.
 * idsAreDistinct checks only the id generators and does not create the table.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.zaxxer.hikari.HikariDataSource;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.extract.ExtractQuery;

class DBDataSetTest {
    private static final String T = "t_dataset_rows";

    /**
     * Drops and recreates the table, so each test starts from rows (1,a), (2,b) and (3,c) whatever
     * earlier runs left behind.
     */
    private static void setup(DBRoute r) {
        DB.execute(r, "drop table if exists " + T);
        DB.execute(r, "create table " + T + " (fid int, fname varchar(20))");
        DB.executeBatch(r, "insert into " + T + " values (?, ?)",
                List.of(new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"}));
    }

    /**
     * Counts the connections currently borrowed from the route's Hikari pool. The data source is
     * found by the test tenant, the test account and the route key, then unwrapped to reach the
     * pool's MX bean.
     */
    private static int active(DBRoute r) throws Exception {
        return DataSourceInfo.get(TestRoutes.TENANT, TestRoutes.ACCOUNT, r.getRouteKey(), false).getDataSource()
                .unwrap(HikariDataSource.class).getHikariPoolMXBean().getActiveConnections();
    }

    /**
     * Appends each row's first column, read by index, and then FNAME, read by an upper-case name.
     * Rows (1,a) and (2,b) therefore give "1a2b". The dataset is consumed but not closed.
     */
    private static String read(DataSet ds) {
        StringBuilder s = new StringBuilder();
        while (ds.hasNext()) {
            Row row = ds.next();
            s.append(row.getString(0)).append(row.getString("FNAME"));
        }
        return s.toString();
    }

    @Test
    void queryDataSetReadsRowsAndReleasesConnectionOnClose() throws Exception {
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                setup(r);
                String sql = "select fid, fname from " + T + " where fid > ? order by fid";
                DataSet ds = DB.queryDataSet("dataset_test", r, sql, new Object[]{0});
                // An open dataset keeps its connection borrowed until it is closed: one is active
                // before reading and none after close.
                assertEquals(1, active(r), r.getRouteKey());
                assertEquals("1a2b3c", read(ds));
                ds.close();
                assertEquals(0, active(r));
                // Takes the first 2 rows into memory; the third stays in getRemaining, which still
                // holds the connection, so one is active at the next check.
                PeekingDataSet p = DB.queryPeekingDataSet("dataset_test", r, sql, new Object[]{0}, 2, null);
                assertEquals(2, p.getRows().size());
                assertEquals("b", p.getRows().get(1).getString("fname"));
                assertEquals("3c", read(p.getRemaining()));
                assertEquals(1, active(r));
                p.getRemaining().close();
                // Taking 3 of the 3 rows leaves nothing, so getRemaining is null and the
                // connection has already been returned.
                assertNull(DB.queryPeekingDataSet("dataset_test", r, sql, new Object[]{0}, 3, null).getRemaining());
                assertEquals(0, active(r));
            }
        }
    }

    @Test
    void sqlBuilderRunsItsSqlWithParams() throws Exception {
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                setup(r);
                // SqlBuilder carries its parameters with the SQL; this insert adds row (4,d).
                assertTrue(DB.execute(r, new SqlBuilder().append("insert into " + T + " values (?, ?)", 4, "d")));
                // appendIn builds a condition matching fid 1 and 4, so exactly 2 rows change,
                // leaving (1,x), (2,b), (3,c) and (4,x).
                assertEquals(2, DB.update(r, new SqlBuilder().append("update " + T + " set fname = ?", "x")
                        .append(" where ").appendIn("fid", List.of(1, 4))), r.getRouteKey());
                String all = DB.query(r, new SqlBuilder().append("select fid, fname from " + T + " where fid > ?", 1)
                        .append(" order by fid"), rs -> {
                            StringBuilder s = new StringBuilder();
                            while (rs.next()) {
                                s.append(rs.getInt(1)).append(rs.getString(2));
                            }
                            return s.toString();
                        });
                // fid > 1 leaves out row 1, giving 2b, 3c and 4x in fid order.
                assertEquals("2b3c4x", all);
                // try-with-resources closes the dataset, so the count after it must be back to 0.
                try (DataSet ds = DB.queryDataSet("dataset_test", r, new SqlBuilder()
                        .append("select fid, fname from " + T + " where fname = ? order by fid", "x"))) {
                    assertEquals("1x4x", read(ds));
                }
                assertEquals(0, active(r));
            }
        }
    }

    @Test
    void extractQueryGivesOneQueryOverTheRows() throws Exception {
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                setup(r);
                // A query over one table comes back as a single ExtractQuery. Its query() opens
                // the result set, and closing that set must give the connection back.
                List<ExtractQuery> qs = DB.extractQuery(r, "select fname from " + T + " where fid > ? order by fid",
                        new Object[]{1});
                assertEquals(1, qs.size());
                StringBuilder s = new StringBuilder();
                try (ResultSet rs = qs.get(0).query()) {
                    while (rs.next()) {
                        s.append(rs.getString(1));
                    }
                }
                // fid > 1 leaves only b and c.
                assertEquals("bc", s.toString(), r.getRouteKey());
                assertEquals(0, active(r));
            }
        }
    }

    @Test
    void idsAreDistinct() {
        // Ten batch ids plus one single id must give 11 distinct values.
        long[] longs = LongStream.concat(Arrays.stream(DB.genLongIds(T, 10)), LongStream.of(DB.genLongId(T))).toArray();
        assertEquals(11, Arrays.stream(longs).distinct().count());
        String[] strings = Stream.concat(Stream.of(DB.genStringIds(T, 10)), Stream.of(DB.genStringId(T)))
                .distinct().toArray(String[]::new);
        assertEquals(11, strings.length);
        // Int ids are not supported: both the single form and the batch form throw.
        assertThrows(UnsupportedOperationException.class, () -> DB.genIntId(T));
        assertThrows(UnsupportedOperationException.class, () -> DB.genIntIds(T, 2));
    }
}
