/*
 * Builds the data-source setup from an inline XML string read with jsoup's XML parser and installs
 * it, then binds a request context for tenant demo and account acct to the current thread. For
 * each of the two routes it recreates a table, batch-inserts three rows, updates one, and deletes
 * every row inside a transaction marked for rollback. The closing query shows whether the rows
 * outlived that delete. The table is dropped at the end, and the context is closed when the loop
 * ends.
 */
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.XMLConfigureDataSourceParser;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

/**
 * Configures a PostgreSQL route and a MariaDB route from an XML config, opens a request context and
 * runs statements and transactions on both, printing what comes back.
 */
public class Example {
    /**
     * The datacenter maps route key "pg" to instance pg1 and "my" to my1 for tenant demo and
     * account acct. These keys and ids must match the DBRoute.of keys and the RequestContextInfo
     * arguments below.
     */
    private static final String CONFIG = "<config><datasource><version>1.0</version>"
            + "<dbinstance id='pg1'><dbtype>pg</dbtype><host>127.0.0.1</host><port>5432</port><db>test</db>"
            + "<username>postgres</username><password></password></dbinstance>"
            + "<dbinstance id='my1'><dbtype>mysql</dbtype><host>127.0.0.1</host><port>3306</port><db>test</db>"
            + "<username>root</username><password></password></dbinstance>"
            + "<datacenter tenantId='demo' accountId='acct'>"
            + "<dbconfig routeKey='pg' dbinstance='pg1'/><dbconfig routeKey='my' dbinstance='my1'/>"
            + "</datacenter></datasource></config>";

    public static void main(String[] args) {
        // The parsed setup is installed before any route is used, because the routes below are
        // resolved through it.
        DataSourceInfo.setupDataSource(
                new XMLConfigureDataSourceParser(Jsoup.parse(CONFIG, "", Parser.xmlParser())).parse());
        try (RequestContextInfo ctx = new RequestContextInfo("demo", "acct").setupThreadRequestContext()) {
            for (DBRoute route : new DBRoute[]{DBRoute.of("pg"), DBRoute.of("my")}) {
                System.out.println("== route " + route.getRouteKey() + ": " + DB.getDBType(route));
                DB.execute(route, "drop table if exists t_example");
                DB.execute(route, "create table t_example (fid int primary key, fname varchar(50))");
                // Three parameter rows form a non-empty list, so DBImpl.executeBatch binds them
                // into one batch instead of running the SQL once.
                DB.executeBatch(route, "insert into t_example (fid, fname) values (?, ?)",
                        List.of(new Object[]{1, "one"}, new Object[]{2, "two"}, new Object[]{3, "three"}));
                // Only the row with fid 1 matches the primary key, so this prints "updated: 1".
                System.out.println("updated: " + DB.update(route, "update t_example set fname = ? where fid = ?",
                        new Object[]{"uno", 1}));
                // Closing the handle ends the transaction; markRollback before that makes it end
                // in rollback.
                try (TXHandle tx = TX.required("example")) {
                    // Null params is allowed: DBImpl.setParams binds nothing for null.
                    DB.update(route, "delete from t_example", null);
                    tx.markRollback();
                }
                // The handler runs on the open result set and builds "fid=fname" pairs; trim drops
                // the trailing space.
                String rows = DB.query(route, "select fid, fname from t_example where fid >= ? order by fid",
                        new Object[]{1}, rs -> {
                            StringBuilder sb = new StringBuilder();
                            while (rs.next()) {
                                sb.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
                            }
                            return sb.toString().trim();
                        });
                // If the rollback took effect, this prints "1=uno 2=two 3=three".
                System.out.println("rows after a rolled-back delete: " + rows);
                DB.execute(route, "drop table t_example");
            }
        }
    }
}
