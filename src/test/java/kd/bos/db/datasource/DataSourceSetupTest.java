/*
 * Checks three ways to set up a data source: an XML config parsed by XMLConfigureDataSourceParser,
 * InitCustomDataSource through TestRoutes, and the URL creator, which must match DataSourceURLs.
 * The XML declares instances pg1 and my1 and maps route keys to them inside a datacenter for t_xml
 * and a_xml. A route either names one instance or lists readwrite and readonly instances. Bad
 * configs must fail with KDException carrying the parser's message.
 */
package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestRoutes;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.exception.KDException;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.junit.jupiter.api.Test;

class DataSourceSetupTest {

    private static final String INSTANCES = "<dbinstance id='pg1'><dbtype>PG</dbtype><host>127.0.0.1</host>"
            + "<port>5432</port><db>test</db><username>postgres</username><password></password></dbinstance>"
            + "<dbinstance id='my1'><dbtype>mysql</dbtype><host>127.0.0.1</host><port>3306</port><db>test</db>"
            + "<username>root</username><password></password></dbinstance>";

    private static XMLConfigureDataSourceParser parser(String body) {
        // Wraps the body in the config/datasource/version envelope. jsoup's XML parser keeps tag
        // and attribute case as written.
        return new XMLConfigureDataSourceParser(Jsoup.parse("<config><datasource><version>1.0</version>" + body
                + "</datasource></config>", "", Parser.xmlParser()));
    }

    private static int selectOne(DBRoute route) {
        return DB.query(route, "select 1", null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void xmlConfigGivesAConnectionOnEachRouteKey() {
        // pg_xml names one instance directly. my_xml names my1 as both readwrite and readonly,
        // which yields two configs.
        DataSourceInfo.setupDataSource(parser(INSTANCES + "<datacenter tenantId='t_xml' accountId='a_xml'>"
                + "<dbconfig routeKey='pg_xml' dbinstance='pg1'/><dbconfig routeKey='my_xml'><readwrite dbinstance='my1'/>"
                + "<readonly dbinstance='my1'/></dbconfig></datacenter>").parse());
        try (RequestContextInfo r = new RequestContextInfo("t_xml", "a_xml").setupThreadRequestContext()) {
            assertEquals(DBType.PostgreSQL, DB.getDBType(DBRoute.of("pg_xml")));
            assertEquals(DBType.MySQL, DB.getDBType(DBRoute.of("my_xml")));
            assertEquals(1, selectOne(DBRoute.of("pg_xml")));
            assertEquals(1, selectOne(DBRoute.of("my_xml")));
            // The configs come back writable first, then read-only.
            assertEquals(List.of(false, true), DBExtensionsRegister.getDBConfigs("t_xml", "my_xml", "a_xml", true)
                    .stream().map(DBConfig::isReadOnly).toList());
        }
    }

    @Test
    void initCustomDataSourceGivesAConnectionOnEachRoute() {
        try (RequestContextInfo r = TestRoutes.open()) {
            for (DBRoute route : TestRoutes.BOTH) {
                assertEquals(1, selectOne(route));
            }
        }
    }

    @Test
    void urlCreatorGivesTheUrlOfDataSourceURLs() {
        for (DBType type : new DBType[]{DBType.PostgreSQL, DBType.MySQL}) {
            for (String schema : new String[]{null, "s1"}) {
                // The same port serves both types here; only the type and the schema vary.
                DBConfig c = new DBConfig("t_xml", "a_xml", "r", type, "127.0.0.1", 5432, "test", schema, "u", "",
                        false, false, null, null);
                // A null schema uses the four-argument genURL.
                assertEquals(schema == null ? DataSourceURLs.genURL(type, "127.0.0.1", 5432, "test")
                                : DataSourceURLs.genURL(type, "127.0.0.1", 5432, "test", schema),
                        DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(type)
                                .createKsqlConnectionURL(c));
            }
        }
    }

    @Test
    void badConfigsFailWithTheParsersMessages() {
        String dc = "<datacenter tenantId='t_xml' accountId='a_xml'><dbconfig routeKey='r'>";
        // An unknown dbtype, a readwrite without a dbinstance, and a readonly naming an absent
        // instance each stop parsing.
        assertEquals("unknown db type: foo", assertThrows(KDException.class, () -> parser(INSTANCES
                + "<dbinstance id='x'><dbtype>foo</dbtype></dbinstance>").parse()).getMessage());
        assertEquals("dbinstance id is null or empty", assertThrows(KDException.class, () -> parser(INSTANCES + dc
                + "<readwrite/></dbconfig></datacenter>").parse()).getMessage());
        assertEquals("dbinstance id: nope not exists", assertThrows(KDException.class, () -> parser(INSTANCES + dc
                + "<readonly dbinstance='nope'/></dbconfig></datacenter>").parse()).getMessage());
    }
}
