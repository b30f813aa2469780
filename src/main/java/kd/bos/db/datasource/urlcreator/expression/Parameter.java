/*
 * Holds the settings used to build a data source connection URL: cluster and readonly flags,
 * tenant and account ids, schema, mode, credentials, host addresses, driver class, ksql prefix and
 * a map of extra connection properties. Callers fill it through the setters, then call afterBind
 * to reduce properties to the whitelisted keys layered on the default key-value map. copy produces
 * an instance whose lists, maps and Address objects are fresh, so editing the copy's collections
 * leaves this one untouched.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Parameter {

    private boolean cluster;
    private boolean readonly;

    private String tenantId;
    private String accountId;

    private String schema;
    private String mode;

    private String user;
    private String password;

    /**
     * Hosts to connect to; copy rebuilds each Address instead of sharing this list.
     */
    private List<Address> addressList;

    /**
     * Extra connection key-values; after afterBind this holds a TreeMap, so its keys iterate in
     * sorted order.
     */
    private Map<String, String> properties;

    // native jdbc 需要的配置
    private String driverClassName;
    // ksql 前缀
    private String ksqlPrefix;

    // 输入输出可以使用的key
    private List<String> whiteList;
    /**
     * Base key-values that afterBind starts from before merging in the whitelisted properties.
     */
    private Map<String, String> defaultKeyValueList;

    /**
     * 以默认键值为基础，合并白名单过滤后的 properties
     */
    public void afterBind() {
        // Reads whiteList, defaultKeyValueList and properties, so all three must be set before
        // this call; the defaults form the base and the whitelist-filtered properties are merged
        // into it.
        MapOperator<String, String> keyValue = MapOperator.of(defaultKeyValueList);
        keyValue = keyValue.merge(MapOperator.of(properties).filter(whiteList).getMap());

        // Copying into a TreeMap replaces the caller's map and sorts the keys, so keys ssl and
        // charset iterate as charset, then ssl.
        this.properties = new TreeMap<>(keyValue.getMap());
    }

    public boolean isCluster() {
        return cluster;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public String getSchema() {
        return schema;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public List<Address> getAddressList() {
        return addressList;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAddressList(List<Address> addressList) {
        this.addressList = addressList;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getKsqlPrefix() {
        return ksqlPrefix;
    }

    public void setKsqlPrefix(String ksqlPrefix) {
        this.ksqlPrefix = ksqlPrefix;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(List<String> whiteList) {
        this.whiteList = whiteList;
    }

    public Map<String, String> getDefaultKeyValueList() {
        return defaultKeyValueList;
    }

    public void setDefaultKeyValueList(Map<String, String> defaultKeyValueList) {
        this.defaultKeyValueList = defaultKeyValueList;
    }

    /**
     * Immutable host and port pair; both fields are final.
     */
    public static class Address {
        private final String ip;
        private final int port;

        public Address(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }
    }


    /**
     * Copies scalar fields by reference and rebuilds each collection; a null collection stays
     * null, while an empty one becomes a new empty ArrayList or HashMap.
     */
    public Parameter copy() {
        Parameter parameter = new Parameter();
        parameter.setCluster(this.cluster);
        parameter.setReadonly(this.readonly);
        parameter.setSchema(this.schema);
        parameter.setUser(this.user);
        parameter.setPassword(this.password);
        parameter.setTenantId(this.tenantId);
        parameter.setAccountId(this.accountId);
        parameter.setMode(this.mode);
        parameter.setDriverClassName(this.driverClassName);
        parameter.setKsqlPrefix(this.ksqlPrefix);

        if (Objects.nonNull(this.addressList)) {
            if (!this.addressList.isEmpty()) {
                List<Address> copyList = new ArrayList<>();
                this.addressList.forEach(address -> {
                    // A new Address per entry, so the copy never shares Address instances with
                    // this object.
                    copyList.add(new Address(address.getIp(), address.getPort()));
                });
                parameter.setAddressList(copyList);
            } else {
                parameter.setAddressList(new ArrayList<>());
            }
        }

        if (Objects.nonNull(this.properties)) {
            if (!this.properties.isEmpty()) {
                // A HashMap copy drops the sorted order that a TreeMap from afterBind gives; the
                // copy's iteration order is unspecified.
                Map<String, String> copyMap = new HashMap<>(this.properties);
                parameter.setProperties(copyMap);
            } else {
                parameter.setProperties(new HashMap<>());
            }
        }

        if (Objects.nonNull(this.whiteList)) {
            if (!this.whiteList.isEmpty()) {
                List<String> copyList = new ArrayList<>(this.whiteList);
                parameter.setWhiteList(copyList);
            } else {
                parameter.setWhiteList(new ArrayList<>());
            }
        }

        if (Objects.nonNull(this.defaultKeyValueList)) {
            if (!this.defaultKeyValueList.isEmpty()) {
                Map<String, String> copyMap = new HashMap<>(this.defaultKeyValueList);
                parameter.setDefaultKeyValueList(copyMap);
            } else {
                parameter.setDefaultKeyValueList(new HashMap<>());
            }
        }

        return parameter;
    }
}
