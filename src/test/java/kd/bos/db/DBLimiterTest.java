/*
 * Checks the per-thread statement limit with DBLimiter enabled and its maximum at 5. The static
 * block sets both system properties when the class loads, before any test runs.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class DBLimiterTest {

    static {
        System.setProperty(DBLimiter.LIMIT_ENABLE, "true");
        System.setProperty(DBLimiter.MAX_COUNT, "5");
    }

    /**
     * Runs the given number of select 1 statements on the PostgreSQL route inside one request
     * context and returns that number.
     */
    private static int run(int statements) {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (int i = 0; i < statements; i++) {
                assertEquals(1, (int) DB.query(TestRoutes.PG, "select 1", rs -> rs.next() ? rs.getInt(1) : 0));
            }
            return statements;
        }
    }

    @Test
    void theSixthStatementOfAThreadIsStoppedAndANewThreadStartsFromZero() {
        // Five statements reach the limit, so the sixth on the same thread is refused; a new
        // thread starts from zero and runs all five.
        run(5);
        assertEquals("Operate was terminated by DB Limiter. maxCount: 5",
                assertThrows(RuntimeException.class, () -> run(1)).getMessage());
        assertEquals(5, (int) CompletableFuture.supplyAsync(() -> run(5)).join());
    }
}
