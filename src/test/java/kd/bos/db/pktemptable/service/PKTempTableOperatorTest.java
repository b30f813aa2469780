/*
 * Runs each PK temp table operator through its whole life, for both test routes and every
 * PKTempTableType: create, versioned inserts, read-back, delete by version, truncate and drop. The
 * factory picks the operator by the route's database type. ids reads back one version's FID
 * values, and TestRoutes.count checks row totals between steps. The MySQL LOAD DATA switch is
 * turned on before the loop and checked after it, so no step may leave it off.
 */
package kd.bos.db.pktemptable.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestRoutes;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;

class PKTempTableOperatorTest {

    /**
     * Keys come back as strings in a TreeSet, so LONG and string tables compare the same way; for
     * example, LONG version 1 reads as {"1", "2", "3"}.
     */
    private static Set<String> ids(DBRoute r, String table, int version) {
        return DB.query(r, "select FID from " + table + " where FVERSION = ?", new Object[]{version}, rs -> {
            Set<String> s = new TreeSet<>();
            while (rs.next()) {
                s.add(rs.getString(1));
            }
            return s;
        });
    }

    @Test
    void operatorCreatesFillsDeletesTruncatesAndDropsOnBothRoutes() {
        PKTempTableConfig.setMysqlUseLoadInfile(true);
        try (RequestContextInfo c = TestRoutes.open()) {
            for (DBRoute r : TestRoutes.BOTH) {
                PKTempTableOperator op = PKTempTableOperatorFactory.get(DB.getDBType(r));
                for (PKTempTableType type : PKTempTableType.values()) {
                    // Each type gets its own table, named by the type's first letter; for example,
                    // LONG gives t_pk_op_L.
                    String name = "t_pk_op_" + type.name().charAt(0);
                    // Clears any table left by an earlier run, so the first exist and validTable
                    // checks find no table.
                    DB.execute(r, "drop table if exists " + name);
                    InnerPKTempTable t = new InnerPKTempTable(name, type, r, "pk_op_test");
                    assertFalse(op.exist(r, name));
                    assertFalse(op.validTable(r, name));
                    op.create(r, t);
                    assertTrue(op.exist(r, name) && op.validTable(r, name), r + " " + type);
                    // The quote in "c'd" lets the later read-back show that a quoted value passes
                    // through insert unchanged.
                    List<?> v1 = type == PKTempTableType.LONG ? List.of(1L, 2L, 3L) : List.of("a", "c'd", "e");
                    op.insert(r, t, v1, 1);
                    op.insert(r, t, type == PKTempTableType.LONG ? List.of(4L, 5L) : List.of("x", "y"), 2);
                    // an empty insert adds nothing and keeps LOAD DATA on, also through the TiDB operator
                    op.insert(r, t, List.of(), 3);
                    if (r == TestRoutes.MY) {
                        PKTempTableOperatorFactory.get(DBType.TiDB).insert(r, t, List.of(), 3);
                    }
                    assertEquals(new TreeSet<>(v1.stream().map(String::valueOf).toList()), ids(r, name, 1), r + " " + type);
                    // delete returns the number of rows it removed: the three of version 1, which
                    // leaves version 2's two rows.
                    assertEquals(3, op.delete(r, t, Set.of(1)));
                    assertEquals(2, TestRoutes.count(r, name));
                    op.truncate(r, t);
                    assertEquals(0, TestRoutes.count(r, name));
                    op.drop(r, t);
                    assertFalse(op.exist(r, name));
                }
            }
        }
        assertTrue(PKTempTableConfig.isMysqlUseLoadInfile());
    }
}
