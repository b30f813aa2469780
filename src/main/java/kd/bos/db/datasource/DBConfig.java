/*
 * An immutable description of one database, built only by code in this package such as
 * DataSourceInfo. Its URL and sharding id are computed once, in the constructor. DataSourceInfo
 * compares the URL to tell whether a setup changed, names pools after the tenant, account and
 * route key, and copies the URL, driver, user and password into the pool properties.
 */
package kd.bos.db.datasource;

import java.util.Collections;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.db.adaptation.DatabaseAdaptationFactorys;
import kd.bos.db.datasource.urlcreator.DataSourceURLCreator;

/**
 * One resolved database of a tenant, account and route key: the instance address, database
 * (schema) and inner schema (mode), the read-only flag, and the KSQL URL and sharding id the
 * type's URL creator makes from them.
 */
public class DBConfig {

    /**
     * The JDBC driver that opens jdbc:ksql: URLs.
     */
    static final String KSQL_DRIVER = "kd.bos.ksql.jdbc.KSQLDriver";

    private final String tenantId;
    private final String accountId;
    private final String routeKey;
    private final DBType dbType;
    private final String ip;
    private final int port;
    private final String schema;
    private final String mode;
    private final String user;
    private final String password;
    private final boolean readOnly;
    private final boolean cluster;
    private final String clusterDbUrl;
    private final Map<String, String> params;
    private final String url;
    private final String sharingId;

    /**
     * @param db the database name, read back as the schema
     * @param schema the schema inside the database, read back as the mode
     */
    DBConfig(String tenantId, String accountId, String routeKey, DBType dbType, String ip, int port, String db,
            String schema, String user, String password, boolean readOnly, boolean cluster, String clusterDbUrl,
            Map<String, String> params) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.routeKey = routeKey;
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.schema = db;
        this.mode = schema;
        this.user = user;
        this.password = password;
        this.readOnly = readOnly;
        this.cluster = cluster;
        this.clusterDbUrl = clusterDbUrl;
        // A null map becomes an empty one, so getParams never returns null. A given map is kept as
        // passed, not copied.
        this.params = params == null ? Collections.emptyMap() : params;
        // The choice of creator depends on dbType alone and comes through the shared adaptation
        // factory.
        DataSourceURLCreator creator = DatabaseAdaptationFactorys.getFactory().getDataSourceURLCreator(dbType);
        // The URL and the sharding id are computed last because the creator reads this half-built
        // object. Every other field is set by then, while url and sharingId are still null.
        this.url = creator.createKsqlConnectionURL(this);
        this.sharingId = creator.createShardingId(this);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSchema() {
        return schema;
    }

    public String getMode() {
        return mode;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCluster() {
        return cluster;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Every config uses the KSQL driver, whatever its database type, because the creator builds a
     * KSQL connection URL.
     */
    public String getDriver() {
        return KSQL_DRIVER;
    }

    public String getSharingId() {
        return sharingId;
    }

    /**
     * The pool limits are fixed values and are not read from params or from the data source
     * properties.
     */
    public long getPoolMaxWait() {
        return 30000L;
    }

    public int getPoolMinIdle() {
        return 1;
    }

    public int getPoolMaxActive() {
        return 50;
    }

    @Override
    public String toString() {
        // Shows the tenant, account, route key, read-only mark, host, port and database, but no
        // user or password. For example, a port given as -1 prints as t#a#r(readonly)@dbhost:-1/s.
        return tenantId + '#' + accountId + '#' + routeKey + (readOnly ? "(readonly)" : "") + '@' + ip + ':' + port
                + '/' + schema;
    }
}
