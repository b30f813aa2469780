/*
 * Checks the T_PKTEMP_META table on both test routes. The table is built from nothing, a second
 * init leaves it intact, and FTABLE_NAME is its only primary key. Rows are then inserted around
 * the configured clear timeout to check three things: queryTimeoutList returns only timed-out
 * names within its limit, a duplicate name is refused, and delete by one name or by a list removes
 * the rows.
 */
package kd.bos.db.pktemptable.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestRoutes;
import kd.bos.db.pktemptable.config.PKTempTableConfig;

class PKTempTableMetaUtilsTest {

    @Test
    void metaTableRecordsRemovesAndListsTimedOutTablesOnBothRoutes() {
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                DB.execute(r, "drop table if exists T_PKTEMP_META");
                PKTempTableMetaUtils.initMetaTable(r, c);
                PKTempTableMetaUtils.initMetaTable(r, c);
                assertEquals(List.of("FTABLE_NAME"), DB.getPrimaryKeys(r, "T_PKTEMP_META").stream().map(String::toUpperCase).toList());
                LocalDateTime now = LocalDateTime.now();
                // One minute past the timeout, so old and anything earlier count as timed out,
                // while now does not.
                LocalDateTime old = now.minusMinutes(PKTempTableConfig.getTableClearTimeoutMinute() + 1);
                PKTempTableMetaUtils.insert(r, "t_pkmeta_c", old);
                PKTempTableMetaUtils.insert(r, "t_pkmeta_a", old.minusMinutes(2));
                PKTempTableMetaUtils.insert(r, "t_pkmeta_b", old.minusMinutes(1));
                PKTempTableMetaUtils.insert(r, "t_pkmeta_new", now);
                assertThrows(RuntimeException.class, () -> PKTempTableMetaUtils.insert(r, "t_pkmeta_new", now));
                // a and b are the two oldest rows and also the first two by name, so a limit of 2
                // leaves c out.
                assertEquals(List.of("t_pkmeta_a", "t_pkmeta_b"), PKTempTableMetaUtils.queryTimeoutList(r, 2));
                PKTempTableMetaUtils.delete(r, "t_pkmeta_a");
                PKTempTableMetaUtils.delete(r, List.of("t_pkmeta_b", "t_pkmeta_c"));
                // Only t_pkmeta_new is left and it has not timed out, so even a limit of 10 finds
                // nothing.
                assertEquals(List.of(), PKTempTableMetaUtils.queryTimeoutList(r, 10));
                assertEquals(1, TestRoutes.count(r, "T_PKTEMP_META"));
                PKTempTableMetaUtils.delete(r, "t_pkmeta_new");
                assertEquals(0, TestRoutes.count(r, "T_PKTEMP_META"));
            }
        }
    }
}
