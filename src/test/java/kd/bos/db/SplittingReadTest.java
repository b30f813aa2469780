/*
 * Checks read/write splitting. Route t_split_rw has a writable instance on database test and a
 * read-only one on database postgres, and route t_split_ro is a writable route on postgres.
 * Because of this setup, reading id shows which instance answered: 1 from test, 2 from postgres.
 * Reads are expected on the read-only instance only inside a thread read context and outside a
 * transaction. A write inside the auto context moves later reads to the writable instance.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.InitCustomDataSource;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class SplittingReadTest {

    private static final String T = "t_split_rw";
    private static final DBRoute RW = DBRoute.of(T);
    private static final DBRoute RO = DBRoute.of("t_split_ro");

    static {
        // The same route key is registered twice, with only the readOnly flag telling the entries
        // apart.
        setup(T, "test", false);
        setup(T, "postgres", true);
        setup("t_split_ro", "postgres", false);
    }

    private static void setup(String route, String db, boolean readOnly) {
        InitCustomDataSource.setupDataSource(TestRoutes.TENANT, TestRoutes.ACCOUNT, route, DBType.PostgreSQL,
                "127.0.0.1", 5432, db, "postgres", "", null, 1, readOnly);
    }

    private static int id() {
        return DB.query(RW, "select id from " + T, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void readsGoToTheReadOnlyInstanceOnlyInAReadContextOutsideTransactions() {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : new DBRoute[]{RW, RO}) {
                DB.execute(route, "drop table if exists " + T);
                DB.execute(route, "create table " + T + " (id int)");
                // Writing through RW reaches database test and writing through RO reaches database
                // postgres, giving ids 1 and 2.
                DB.update(route, "insert into " + T + " values (?)", new Object[]{route == RW ? 1 : 2});
            }
            assertEquals(1, id());
            try (ThreadReadWriteContext read = DB.beginThreadRead()) {
                assertEquals(2, id());
                // Writes still go to the writable instance, so test now holds 11 while the
                // read-only copy keeps 2.
                DB.update(RW, "update " + T + " set id = id + 10");
                assertEquals(2, id());
                // Inside a transaction reads use the writable instance and see 11.
                try (TXHandle tx = TX.required("split_read_test")) {
                    assertEquals(11, id());
                }
                try (ThreadReadWriteContext write = DB.beginThreadWrite()) {
                    assertEquals(11, id());
                }
                assertEquals(2, id());
            }
            assertEquals(11, id());
            // The first read in the auto context goes to the read-only copy. After the update
            // through RW the next read returns 21, so the write moved reads to the writable
            // instance.
            try (ThreadReadWriteContext auto = DB.beginThreadAutoReadWrite("split_read_test")) {
                assertEquals(2, id());
                DB.update(RW, "update " + T + " set id = id + 10");
                assertEquals(21, id());
            }
            // RO still reads 2 because the updates through RW never touched database postgres.
            assertEquals(2, (int) DB.query(RO, "select id from " + T, rs -> rs.next() ? rs.getInt(1) : -1));
        }
    }
}
