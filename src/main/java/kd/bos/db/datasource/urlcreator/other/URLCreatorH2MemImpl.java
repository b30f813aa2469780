/*
 * Builds JDBC URLs for an in-memory H2 database named after the configured schema, both as a
 * native URL and wrapped in the ksql driver prefix, and reports no cluster support and no sharding
 * id.
 */
package kd.bos.db.datasource.urlcreator.other;

import java.util.Collections;
import java.util.Map;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreatorBase;

public class URLCreatorH2MemImpl extends DataSourceURLCreatorBase {

    @Override
    protected boolean isSupportCluster() {
        return false;
    }

    @Override
    public String generateURL(DBConfig dbConfig) {
        String nativeUrl = getBaseNativeUrl(dbConfig);
        // For schema "test" this yields
        // jdbc:ksql:org.h2.Driver:dbtype=h2_mem:jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;MODE=MySQL.
        String url = "jdbc:ksql:org.h2.Driver:dbtype=h2_mem:" + nativeUrl;

        url = appendURL(url, getDefaultAppendURL());

        return url;
    }

    private static String getBaseNativeUrl(DBConfig dbConfig){
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // and MODE=MySQL turns on H2's MySQL compatibility mode.
        return String.format("jdbc:h2:mem:%s;DB_CLOSE_DELAY=-1;MODE=MySQL", dbConfig.getSchema());
    }

    @Override
    public String getNativeDriverClassName() {
        return "org.h2.Driver";
    }

    @Override
    public String createNativeConnectionURL(DBConfig dbConfig) {
        String url = getBaseNativeUrl(dbConfig);
        url = appendURL(url, getDefaultAppendURL());
        return url;
    }

    @Override
    protected Map<String, String> getDefaultAppendURL() {
        return Collections.emptyMap();
    }

    @Override
    public String doCreateShardingId(DBConfig dbConfig) {
        return null;
    }
}
