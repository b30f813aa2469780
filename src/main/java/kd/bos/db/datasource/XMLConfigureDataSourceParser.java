/*
 * Reads an XML data source configuration into accounts with their database instances. The
 * constructor checks that the document declares version 1.0. Parse then collects every dbinstance
 * element into a map by id and walks each datacenter. For each dbconfig it copies the referenced
 * instance and stamps it with the route key and a read-only or read-write role. Every referenced
 * id must exist in the map, and malformed references throw KDException.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XMLConfigureDataSourceParser implements ConfiguredDataSourceParser {
    private final Element root;

    public XMLConfigureDataSourceParser(Document document) {
        this.root = document.root();

        // Only the first child of the root is searched for the version element, and its text must
        // equal "1.0" exactly; anything else throws IllegalArgumentException.
        String version = root.child(0).getElementsByTag("version").first().text();
        if (!"1.0".equals(version)) {// 版本结构不同
            throw new IllegalArgumentException("version error");
        }
    }

    /**
     * Maps the configured type name to the numeric code string the instance model stores; matching
     * ignores case through English-locale lowercasing, so "MySQL" and "mysql" both give "2", and a
     * null or unlisted name throws KDException.
     */
    private String transDbType(String dbType) {
        if (dbType == null) {
            throw new KDException(BosErrorCode.bOS, "dbtype can't be null");
        } else {
            dbType = dbType.toLowerCase(Locale.ENGLISH);
            switch (dbType) {
                case "clickhouse":
                    return "105";
                case "gbase":
                    return "18";
                case "kingbase":
                    return "15";
                case "gs":
                    return "4";
                case "gs100":
                    return "5";
                case "opengauss":
                    return "14";
                case "vastbase":
                    return "16";
                case "dm":
                    return "3";
                case "derby":
                    return "10";
                case "pg":
                    return "1";
                case "oscar":
                    return "27";
                case "mysql":
                    return "2";
                case "hana":
                    return "101";
                case "oracle":
                    return "0";
                case "sqlserver":
                    return "6";
                case "tidb":
                    return "19";
                case "yasdb":
                    return "20";
                case "oceanbase_oracle":
                    return "21";
                case "tdsql":
                    return "17";
                default:
                    throw new KDException(BosErrorCode.bOS, "unknown db type: " + dbType);
            }
        }
    }

    /**
     * Searches all descendants for dbinstance elements and keys them by their id attribute, which
     * is empty when absent. A missing child tag comes through getTagValue as null, except dbtype,
     * whose null makes transDbType throw.
     */
    private HashMap<String, DBInstance> parseDBInstanceList(Element root) {
        Elements dbinstances = root.getElementsByTag("dbinstance");
        HashMap<String, DBInstance> dbMap = new HashMap<>(dbinstances.size());
        for (Element element : dbinstances) {
            DBInstance instance = new DBInstance();
            instance.setDbtype(transDbType(getTagValue(element, "dbtype")));
            instance.setDbip(getTagValue(element, "host"));

            instance.setDbport(getTagValue(element, "port"));
            instance.setDBInsatnce(getTagValue(element, "db"));
            instance.setDbSchema(getTagValue(element, "schema"));
            instance.setDbuser(getTagValue(element, "username"));
            instance.setDbpassword(Encrypters.decode(getTagValue(element, "password")));
            String id = element.id();
            // A repeated id, including two instances that both lack an id, fails the whole parse
            // rather than overwriting.
            if (dbMap.containsKey(id)) {
                throw new KDException(BosErrorCode.bOS, "Duplicate dbinstance id:" + id);
            }
            dbMap.put(id, instance);
        }

        return dbMap;
    }

    /**
     * Appends a copy of the named instance, so the same dbinstance can serve several route keys
     * without changing the shared map entry. Read-only copies get readOnly "1" and load factor 1,
     * and read-write copies get "0" and 0. A blank or unknown id throws KDException.
     */
    private void buildDBInstance(HashMap<String, DBInstance> dbMap, List<DBInstance> instances, String routeKey,
        String instanceId, boolean readonly) {
        if (instanceId.trim().isEmpty()) {
            throw new KDException(BosErrorCode.bOS, "dbinstance id is null or empty");
        } else {
            DBInstance dbInstance = dbMap.get(instanceId);
            if (dbInstance == null) {
                throw new KDException(BosErrorCode.bOS, "dbinstance id: " + instanceId + " not exists");
            } else {
                DBInstance instance = dbInstance.copy();
                instance.setRouteKey(routeKey);
                instance.setReadOnly(String.valueOf(readonly ? 1 : 0));
                instance.setLoadFactor(readonly ? 1 : 0);
                instances.add(instance);
            }
        }
    }

    @Override
    public List<Account> parse() {
        HashMap<String, DBInstance> dbMap = parseDBInstanceList(root);
        Elements datacenters = root.getElementsByTag("datacenter");
        List<Account> accounts = new ArrayList<>(datacenters.size());
        for (Element element : datacenters) {
            String tenantId = element.attr("tenantId");
            String accountId = element.attr("accountId");

            Elements dbconfigs = element.getElementsByTag("dbconfig");

            List<DBInstance> instances = new ArrayList<>(dbconfigs.size());
            for (Element dbconfig : dbconfigs) {
                String routeKey = dbconfig.attr("routeKey");
                String instanceId = dbconfig.attr("dbinstance");
                // A dbinstance attribute on the dbconfig itself is taken as a single read-write
                // instance, and any readwrite or readonly children are ignored. Otherwise at most
                // one of each child is allowed. For example, routeKey "r" with readwrite "a" and
                // readonly "b" adds a copy of a with role "0" and a copy of b with role "1", both
                // under "r", while a dbconfig with neither adds nothing.
                if (!instanceId.isEmpty()) {
                    buildDBInstance(dbMap, instances, routeKey, instanceId, false);
                } else {
                    Elements readwrite = dbconfig.getElementsByTag("readwrite");
                    if (!readwrite.isEmpty()) {
                        if (readwrite.size() > 1) {
                            throw new KDException(BosErrorCode.bOS,
                                "multiple readwrite dbinstance on " + dbconfig.toString());
                        }
                        instanceId = readwrite.get(0).attr("dbinstance");
                        buildDBInstance(dbMap, instances, routeKey, instanceId, false);
                    }
                    Elements readonly = dbconfig.getElementsByTag("readonly");
                    if (!readonly.isEmpty()) {
                        if (readonly.size() > 1) {
                            throw new KDException(BosErrorCode.bOS,
                                "multiple readonly dbinstance on " + dbconfig.toString());
                        }
                        instanceId = readonly.get(0).attr("dbinstance");
                        buildDBInstance(dbMap, instances, routeKey, instanceId, true);
                    }
                }
            }
            // An account is added even when none of its dbconfigs produced an instance.
            Account account = new Account();
            account.setAccountId(accountId);
            account.setTenantId(tenantId);
            account.setDBInstanceList(instances);
            accounts.add(account);
        }
        return accounts;
    }

    /**
     * Returns the text of the first descendant with the tag, or null when there is none.
     */
    private String getTagValue(Element element, String tagName) {
        Element child = element.getElementsByTag(tagName).first();
        if (child == null) {
            return null;
        } else {
            return child.text();
        }
    }
}
