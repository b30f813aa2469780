/*
 * Tests DB's metadata lookups on both routes: tables, columns, indexes, primary keys, database
 * identity, system-table checks and explain SQL. metadataOfATable builds a four-column table with
 * a composite key (fseq, fid), a default and a column comment, then checks every lookup against
 * those choices. sameDatabase registers two more PostgreSQL data sources and checks which one
 * shares route pg's database.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.datasource.InitCustomDataSource;
import kd.bos.exception.KDException;

class DBMetaTest {
    private static final String T = "t_meta";

    @Test
    void metadataOfATable() {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                boolean pg = route == TestRoutes.PG;
                DB.execute(route, "/*dialect*/drop table if exists " + T);
                DB.execute(route, "/*dialect*/create table " + T + " (fid int not null, fseq int not null,"
                        + " fnull varchar(20) null, fname varchar(50) not null default 'x'"
                        + (pg ? "" : " comment 'the name'") + ", primary key (fseq, fid))");
                if (pg) {
                    DB.execute(route, "/*dialect*/comment on column " + T + ".fname is 'the name'");
                }
                DB.execute(route, "/*dialect*/create index idx_t_meta on " + T + " (fname, fnull)");

                assertEquals(pg ? DBType.PostgreSQL : DBType.MySQL, DB.getDBType(route));
                assertEquals("test", DB.getDatabaseName(route));
                assertTrue(DB.exitsTable(route, T));
                assertFalse(DB.exitsTable(route, "t_absent"));
                assertTrue(DB.exitsTableForManager(route, T));
                // The column lookup ignores case: FNAME finds fname.
                assertTrue(DB.existColumn(route, T, "FNAME"));
                assertFalse(DB.existColumn(route, T, "fabsent"));
                // Column names come back upper-case, in table order.
                assertEquals(Arrays.asList("FID", "FSEQ", "FNULL", "FNAME"), DB.getColumnNames(route, T));
                assertTrue(DB.columnIsNullable(route, T, "fnull"));
                assertFalse(DB.columnIsNullable(route, T, "fname"));

                List<FieldInfo> fields = DB.getFieldInfo(route, T);
                assertEquals(4, fields.size());
                // fname is the fourth column, at index 3.
                FieldInfo name = fields.get(3);
                assertEquals("fname", name.getFieldName());
                assertEquals("varchar", name.getDataType());
                // The length is the declared varchar size, 50 here; fnull at index 2 reports 20.
                assertEquals(50, name.getDataLength());
                // The default comes back as SQL text with its quotes, 'x', not as the bare value.
                assertEquals("'x'", name.getDataDefault());
                assertEquals("the name", name.getFieldComment());
                assertFalse(name.isNullable());
                assertNotNull(name.getJDBCDataType());
                assertEquals(20, fields.get(2).getDataLength());
                assertTrue(fields.get(2).isNullable());
                // Type names are the database's own: PostgreSQL reports int as int4.
                assertEquals(pg ? "int4" : "int", fields.get(0).getDataType());

                // The index is picked by name ignoring case, and its fields must follow the
                // declared order, fname then fnull.
                IndexInfo idx = DB.getIndexInfo(route, T).stream()
                        .filter(i -> i.getIndexName().equalsIgnoreCase("idx_t_meta")).findFirst().get();
                assertEquals(Arrays.asList("fname", "fnull"), idx.getIndexFieldInfos().stream()
                        .map(IndexInfo.IndexFieldInfo::getFieldName).collect(Collectors.toList()));
                assertTrue(DB.exitsIndex(route, T, "idx_t_meta"));
                assertFalse(DB.exitsIndex(route, T, "idx_t_absent"));
                // The key is declared (fseq, fid), the opposite of column order, so the result
                // must follow key order.
                assertEquals(Arrays.asList("fseq", "fid"), DB.getPrimaryKeys(route, T));
                assertTrue(DB.getTables(route).stream().anyMatch(T::equalsIgnoreCase));
                DB.execute(route, "/*dialect*/drop table " + T);
            }
        }
    }

    @Test
    void sameDatabase() {
        // Registers one key on the same host, port and database test as route pg, and one on
        // database postgres; isUseTheSameDatabase then compares pg with each.
        InitCustomDataSource.setupDataSource(TestRoutes.TENANT, TestRoutes.ACCOUNT, "pg_same_db", DBType.PostgreSQL,
                "127.0.0.1", 5432, "test", "postgres", "", null, 1, false);
        InitCustomDataSource.setupDataSource(TestRoutes.TENANT, TestRoutes.ACCOUNT, "pg_other_db", DBType.PostgreSQL,
                "127.0.0.1", 5432, "postgres", "postgres", "", null, 1, false);
        try (RequestContextInfo r = TestRoutes.open()) {
            assertTrue(DB.isUseTheSameDatabase("pg", "pg_same_db"));
            assertFalse(DB.isUseTheSameDatabase("pg", "pg_other_db"));
        }
    }

    @Test
    void systemTablesAndExplain() {
        // pg_class and information_schema tables count as system tables, but pg_attr does not, so
        // a pg_ prefix alone is not enough.
        assertTrue(DB.beSystemTable("pg_class", DBType.PostgreSQL));
        assertTrue(DB.beSystemTable("information_schema.tables", DBType.MySQL));
        assertFalse(DB.beSystemTable("t_meta", DBType.PostgreSQL));
        assertFalse(DB.beSystemTable("pg_attr", DBType.PostgreSQL));
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                // The plan column differs by database: PostgreSQL's EXPLAIN returns QUERY PLAN,
                // and MySQL's includes select_type.
                String col = route == TestRoutes.PG ? "QUERY PLAN" : "select_type";
                String sql = DB.getExplainSql("select 1 from KSQL_USERTABLES", DB.getDBType(route));
                String plan = DB.query(route, sql, null, rs -> rs.next() ? rs.getString(col) : null);
                assertNotNull(plan);
            }
        }
        // SQL Server gets no explain SQL here; asking for it throws KDException.
        assertThrows(KDException.class, () -> DB.getExplainSql("select 1", DBType.SQLServer));
    }
}
