package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DBType;

import org.junit.jupiter.api.Test;

class DataSourceURLsTest {

    @Test
    void buildsPostgreSqlAndMySqlUrlsFromConfig() {
        assertEquals("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://127.0.0.1:5432/test"
                        + "?defaultRowFetchSize=5000&useCursorFetch=true&currentSchema=s1",
                DataSourceURLs.genURL(DBType.PostgreSQL, "127.0.0.1", 5432, "test", "s1"));

        String my = DataSourceURLs.genURL(DBType.MySQL, "127.0.0.1", 3306, "test");
        assertTrue(my.startsWith("jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://127.0.0.1:3306/test?"), my);
        assertTrue(my.contains("serverTimezone=Asia/Shanghai") && my.contains("rewriteBatchedStatements=true"), my);
        // parameters already in the URL are kept, new ones joined with '&'
        assertEquals("u?a=1&b=2", DataSourceURLs.appendURL("u?a=1", java.util.Map.of("a", "9", "b", "2")));
    }

    @Test
    void unsupportedTypeIsRefusedWithItsConfig() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DataSourceURLs.genURL(DBType.H2_MEM, "127.0.0.1", 1, "db1"));
        assertTrue(e.getMessage().endsWith("H2_MEM, ip=127.0.0.1, port=1, db=db1"), e.getMessage());
    }
}
