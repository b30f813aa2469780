/*
 * Checks that SqlBuilder.appendIn with more than IN_TEMP_TABLE_SIZE values reads them from a
 * temporary table registered in T_PKTEMP_META. That table must be dropped and unregistered when
 * the statement ends, when the DataSet closes, or when the transaction finishes. Temp table names
 * are generated, so they are found by diffing meta before and during a query. Each route stores
 * ids 0..1499 and every list covers 800..800+N-1, so 700 rows match each time.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class SqlBuilderTempTableTest {
    private static final String T = "t_in_list";
    /**
     * 200 over the limit, so every list here is long enough to use a temp table when its values
     * qualify.
     */
    private static final int N = SqlBuilder.IN_TEMP_TABLE_SIZE + 200;

    private static String pad(long i, int len) {
        // Zero-pads to len digits, e.g. pad(7, 5) gives 00007. Stored values and list values use
        // the same padding, so they compare equal.
        return String.format("%0" + len + "d", i);
    }

    private static Set<String> meta(DBRoute r) {
        // A missing meta table means nothing was registered and is treated as an empty set.
        return !DB.exitsTable(r, "T_PKTEMP_META") ? new HashSet<>() : DB.query(r, "select ftable_name from T_PKTEMP_META", rs -> {
            Set<String> s = new HashSet<>();
            while (rs.next()) {
                s.add(rs.getString(1));
            }
            return s;
        });
    }

    private static List<Object> ids(LongFunction<Object> id) {
        List<Object> ids = new ArrayList<>();
        // N ids starting at 800. With 1500 stored rows only 800..1499 exist, which is 700.
        for (long i = 800; i < 800 + N; i++) {
            ids.add(id.apply(i));
        }
        return ids;
    }

    /** Counts the rows of T whose column is among the ids; adds the name of the temp table used. */
    private static int query(DBRoute r, String col, List<Object> ids, List<String> used) {
        // The snapshot is taken before the query and diffed inside the result handler, while the
        // statement is still open and its temp table is registered.
        Set<String> before = meta(r);
        return DB.query(r, new SqlBuilder().append("select count(*) from " + T + " where ").appendIn(col, ids), rs -> {
            Set<String> now = meta(r);
            now.removeAll(before);
            used.addAll(now);
            return rs.next() ? rs.getInt(1) : -1;
        });
    }

    @Test
    void longInListsReadATempTableThatIsDroppedAfterTheStatementOrAtCommit() {
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                DB.execute(r, "drop table if exists " + T);
                DB.execute(r, "create table " + T + " (fid bigint, fs varchar(20), fb varchar(60), fx varchar(90))");
                List<Object[]> rows = new ArrayList<>();
                for (long i = 0; i < 1500; i++) {
                    rows.add(new Object[]{i, pad(i, 20), pad(i, 60), pad(i, 90)});
                }
                DB.executeBatch(r, "insert into " + T + " values (?, ?, ?, ?)", rows);
                // ids 800..1999 of which 700 exist; strings over the big string length stay inline
                Object[][] cases = {{"fid", ids(i -> i), 1}, {"fs", ids(i -> pad(i, 20)), 1}, {"fb", ids(i -> pad(i, 60)), 1},
                        {"fx", ids(i -> pad(i, 90)), 0}};
                for (Object[] k : cases) {
                    List<String> used = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    List<Object> ids = (List<Object>) k[1];
                    assertEquals(700, query(r, (String) k[0], ids, used), r + " " + k[0]);
                    assertEquals(k[2], used.size(), r + " " + k[0]);
                    for (String name : used) {
                        // Once the query returns, its temp table must be gone from the database
                        // and from meta.
                        assertFalse(DB.exitsTable(r, name));
                        assertFalse(meta(r).contains(name));
                    }
                }
                Set<String> before = meta(r);
                // An open DataSet keeps its temp table registered. The before/open diff shows
                // exactly one, and meta returns to before only after close.
                DataSet ds = DB.queryDataSet("in_list_test", r, new SqlBuilder().append("select fid from " + T + " where ").appendIn("fid", ids(i -> i)));
                Set<String> open = meta(r);
                open.removeAll(before);
                assertEquals(1, open.size());
                int n = 0;
                for (; ds.hasNext(); n++) {
                    ds.next();
                }
                ds.close();
                assertEquals(700, n);
                assertEquals(before, meta(r));
                // An update goes the same way and cleans up at once, reporting 700 changed rows.
                assertEquals(700, DB.update(r, new SqlBuilder().append("update " + T + " set fs = 'x' where ").appendIn("fid", ids(i -> i))));
                assertEquals(before, meta(r));
                List<String> used = new ArrayList<>();
                // Inside a transaction the temp table outlives the statement: it still exists,
                // with no rows, until the transaction ends and it is dropped.
                try (TXHandle tx = TX.required("in_list_test")) {
                    assertEquals(1500, TestRoutes.count(r, T));
                    assertEquals(700, query(r, "fid", ids(i -> i), used));
                    assertEquals(1, used.size());
                    assertTrue(DB.exitsTable(r, used.get(0)));
                    assertEquals(0, TestRoutes.count(r, used.get(0)));
                }
                assertFalse(DB.exitsTable(r, used.get(0)));
                assertFalse(meta(r).contains(used.get(0)));
                DB.execute(r, "drop table " + T);
            }
        }
    }
}
