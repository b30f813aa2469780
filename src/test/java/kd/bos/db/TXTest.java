/*
 * Checks transaction propagation on both routes with a one-column table. A commit listener fires
 * once on commit, and required joins an outer transaction. requiresNew and notSupported commit on
 * their own, and markRollback in a joined scope rolls back the whole outer transaction. Last, one
 * transaction must refuse writes to a second database, so each route ends with ids 1, 3 and 4.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class TXTest {

    private static final String T = "t_tx";
    private static final String INS = "insert into " + T + " values (?)";

    @Test
    void transactionsCommitRollBackAndNestOnBothRoutes() {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                DB.execute(route, "drop table if exists " + T);
                DB.execute(route, "create table " + T + " (id int primary key)");
                AtomicInteger committed = new AtomicInteger();
                try (TXHandle tx = TX.required("tx_test")) {
                    TX.addCommitListener(committed::incrementAndGet);
                    DB.update(route, INS, new Object[]{1});
                    assertEquals(1, TestRoutes.count(route, T));
                    // queryAlone reads outside the current transaction, so the uncommitted insert
                    // is invisible there.
                    assertEquals(0, (int) DB.queryAlone(() -> TestRoutes.count(route, T)));
                    assertEquals(0, committed.get());
                }
                assertEquals(1, committed.get());
                assertFalse(TX.inTX());
                try (TXHandle tx = TX.required("tx_test")) {
                    TX.addCommitListener(committed::incrementAndGet);
                    DB.update(route, INS, new Object[]{2});
                    // Runs in its own transaction and commits at close, so id 3 survives the outer
                    // rollback.
                    try (TXHandle inner = TX.requiresNew("tx_test")) {
                        DB.update(route, INS, new Object[]{3});
                    }
                    // No transaction is active here, so id 4 is kept even though the outer
                    // transaction rolls back.
                    try (TXHandle none = TX.notSupported("tx_test")) {
                        assertFalse(TX.inTX());
                        DB.update(route, INS, new Object[]{4});
                    }
                    // Joins the outer transaction. Marking rollback here also discards id 2 and
                    // stops the outer commit, which is why the listener count stays 1.
                    try (TXHandle joined = TX.required("tx_test")) {
                        DB.update(route, INS, new Object[]{5});
                        joined.markRollback();
                    }
                    assertTrue(TX.inTX());
                    // All five ids are visible inside the still-open outer transaction.
                    assertEquals(5, TestRoutes.count(route, T));
                }
                assertEquals(1, committed.get());
                assertEquals(3, (int) DB.query(route, "select count(*) from " + T + " where id in (1, 3, 4)",
                        rs -> rs.next() ? rs.getInt(1) : 0));
            }
            try (TXHandle tx = TX.required("tx_test")) {
                DB.update(TestRoutes.PG, INS, new Object[]{6});
                // The second write in the same transaction targets another database and must fail
                // with "multiple databases". The rollback then removes id 6 from PostgreSQL as
                // well.
                assertTrue(assertThrows(RuntimeException.class, () -> DB.update(TestRoutes.MY, INS, new Object[]{6}))
                        .getMessage().contains("multiple databases"));
                tx.markRollback();
            }
            for (DBRoute route : TestRoutes.BOTH) {
                assertEquals(3, TestRoutes.count(route, T));
                DB.execute(route, "drop table " + T);
            }
        }
    }
}
