/*
 * Checks DataSourceURLs: the ksql JDBC URL for PostgreSQL and MySQL, how extra parameters are
 * appended, and the MariaDB driver used for cluster URLs when its flag is off. It also checks that
 * an unsupported type is refused. A separate test covers the description language that
 * DescriptionGenerator evaluates into URL text.
 */
package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.db.datasource.urlcreator.expression.DescriptionGenerator;
import kd.bos.db.datasource.urlcreator.expression.Parameter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class DataSourceURLsTest {

    @Test
    void buildsPostgreSqlAndMySqlUrlsFromConfig() throws Exception {
        assertEquals("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://127.0.0.1:5432/test"
                        + "?defaultRowFetchSize=5000&useCursorFetch=true&currentSchema=s1",
                DataSourceURLs.genURL(DBType.PostgreSQL, "127.0.0.1", 5432, "test", "s1"));

        String my = DataSourceURLs.genURL(DBType.MySQL, "127.0.0.1", 3306, "test");
        // The MySQL URL carries more parameters, so it is checked only by prefix and two of them.
        assertTrue(my.startsWith("jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://127.0.0.1:3306/test?"), my);
        assertTrue(my.contains("serverTimezone=Asia/Shanghai") && my.contains("rewriteBatchedStatements=true"), my);
        // parameters already in the URL are kept, new ones joined with '&'
        assertEquals("u?a=1&b=2", DataSourceURLs.appendURL("u?a=1", Map.of("a", "9", "b", "2")));

        // datasource.mysql=false, read once at class load, picks the MariaDB driver
        Field mysqlDriver = DataSourceURLs.class.getDeclaredField("useMysqlDbDriver");
        // The flag is a static field. Reflection clears it for this call, and finally restores
        // true so later calls keep the default driver.
        mysqlDriver.setAccessible(true);
        mysqlDriver.set(null, false);
        try {
            String cluster = DataSourceURLs.genClusterUrl(DBType.MySQL, "h1:3306,h2:3306", "test");
            assertTrue(cluster.startsWith("jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://h1:3306,h2:3306/test?"), cluster);
        } finally {
            mysqlDriver.set(null, true);
        }
    }

    @Test
    void descriptionBindsPastAnEmptyBindAndForeachSeesOuterVariables() throws Exception {
        // mode is bound with no value, and the driverClassName bind after it must still yield d1.
        // The inner foreach reads a from the outer one. With urlId u and one address h:1, the echo
        // gives d1, then the open ':', then u + h + 1, making d1:uh1.
        Document doc = DocumentHelper.parseText("<description><before_execution><bind target='mode'/>"
                + "<bind target='driverClassName'><string>d1</string></bind></before_execution><execution>"
                + "<stmt id='url'><echo>driverClassName</echo><foreach collection='addressList' item='a' open=':'>"
                + "<foreach collection='addressList' item='b'><echo>#urlId + #a.ip + #b.port</echo></foreach>"
                + "</foreach></stmt></execution></description>");
        DescriptionGenerator generator = new DescriptionGenerator();
        doc.accept(generator);
        Parameter parameter = new Parameter();
        parameter.setAddressList(List.of(new Parameter.Address("h", 1)));
        assertEquals("d1:uh1", generator.getDescription().getExecutionById("url").exec(parameter, Map.of("urlId", "u")));
    }

    @Test
    void unsupportedTypeIsRefusedWithItsConfig() {
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> DataSourceURLs.genURL(DBType.H2_MEM, "127.0.0.1", 1, "db1"));
        // The message ends with the type and connection values of the refused config.
        assertTrue(e.getMessage().endsWith("H2_MEM, ip=127.0.0.1, port=1, db=db1"), e.getMessage());
    }
}
