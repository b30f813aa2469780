/*
 * Serializable holder for one database instance's connection settings: address, credentials, type,
 * schema, a read-only flag, a cluster URL, a load factor and two mutable containers of extra
 * settings. Plain getters and setters expose each field. copy builds a separate instance whose
 * params map and properties are new containers, so adding or removing entries on the copy leaves
 * the source unchanged.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DBInstance implements Serializable {

    private static final long serialVersionUID = 707314683024331038L;
    private String routeKey;
    private String readOnly;
    private String DBInsatnce;
    private String dbport;
    private String dbip;
    private String dbuser;
    private String dbpassword;
    private String dbtype;
    private String dbSchema;
    private boolean isCluster;
    private String clusterDbUrl;
    private Map<String, String> params = new HashMap<>();
    private int loadFactor = 0;
    private Properties defaultProperties = new Properties();

    /**
     * Scalar and String fields are copied as they are. The Properties clone and the HashMap copy
     * constructor are both shallow, so the containers are new but the entries inside them are
     * shared.
     */
    public DBInstance copy() {
        DBInstance copy = new DBInstance();
        copy.routeKey = this.routeKey;
        copy.readOnly = this.readOnly;
        copy.DBInsatnce = this.DBInsatnce;
        copy.dbport = this.dbport;
        copy.dbip = this.dbip;
        copy.dbuser = this.dbuser;
        copy.dbpassword = this.dbpassword;
        copy.dbtype = this.dbtype;
        copy.dbSchema = this.dbSchema;
        copy.isCluster = this.isCluster;
        copy.clusterDbUrl = this.clusterDbUrl;
        copy.loadFactor = this.loadFactor;
        // Needs a non-null defaultProperties; a null set through setDefaultProperties would make
        // this line throw NullPointerException.
        copy.defaultProperties = (Properties) this.defaultProperties.clone();
        // Likewise needs non-null params, because the HashMap copy constructor rejects null.
        copy.params = new HashMap<>(this.params);
        return copy;
    }

    public int getLoadFactor() {
        return this.loadFactor;
    }

    public Properties getDefaultProperties() {
        // Returns the held object itself, so a caller's puts change this instance directly.
        return this.defaultProperties;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public boolean isReadOnly() {
        // True for the string "1" or for "true" in any letter case, since Boolean.parseBoolean
        // ignores case. For example "TRUE" gives true, while null, "0", "yes" or "false" give
        // false.
        return "1".equals(this.readOnly) || Boolean.parseBoolean(this.readOnly);
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public String getDBInsatnce() {
        return DBInsatnce;
    }

    public void setDBInsatnce(String dBInsatnce) {
        DBInsatnce = dBInsatnce;
    }

    public String getDbport() {
        return dbport;
    }

    public void setDbport(String dbport) {
        this.dbport = dbport;
    }

    public String getDbip() {
        return dbip;
    }

    public void setDbip(String dbip) {
        this.dbip = dbip;
    }

    public String getDbuser() {
        return dbuser;
    }

    public void setDbuser(String dbuser) {
        this.dbuser = dbuser;
    }

    public String getDbpassword() {
        return dbpassword;
    }

    public void setDbpassword(String dbpassword) {
        this.dbpassword = dbpassword;
    }

    public String getDbtype() {
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public void setLoadFactor(int loadFactor) {
        this.loadFactor = loadFactor;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public void setClusterDbUrl(String dbUrl) {
        this.clusterDbUrl = dbUrl;
    }

    public boolean isCluster() {
        return isCluster;
    }

    public void setCluster(boolean cluster) {
        isCluster = cluster;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    public void setDbSchema(String dbSchema) {
        this.dbSchema = dbSchema;
    }

    public Map<String, String> getParams() {
        // Hands out the live map rather than a copy; changes made through it show up in this
        // instance.
        return params;
    }

    public void setParams(Map<String, String> params) {
        // Stores the given map itself, not a copy, so later changes the caller makes to that map
        // are visible here.
        this.params = params;
    }
}
