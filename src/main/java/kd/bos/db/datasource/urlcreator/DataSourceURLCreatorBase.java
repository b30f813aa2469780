/*
 * Skeleton for per-database URL creators. createKsqlConnectionURL chooses between cluster and
 * plain URL generation. createShardingId builds a lower-cased tenant#url#account key and adds a
 * subclass suffix. Static helpers parse query strings into sorted maps and append parameters to a
 * URL without overriding ones already there. Subclasses supply generateURL, doCreateShardingId and
 * getDefaultAppendURL, and must override both isSupportCluster and generateClusterUrl to get
 * cluster URLs.
 */
package kd.bos.db.datasource.urlcreator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.db.datasource.DBConfig;
import kd.bos.util.StringUtils;

public abstract class DataSourceURLCreatorBase implements DataSourceURLCreator {
    /**
     * 支持集群且为集群配置时生成集群URL，否则生成普通URL
     */
    @Override
    public String createKsqlConnectionURL(DBConfig dbConfig) {
        // Both conditions are required. The base isSupportCluster returns false and the base
        // generateClusterUrl returns null, so a subclass that only flags support gets null here
        // for cluster configs.
        return (isSupportCluster() && dbConfig.isCluster()) ?
                generateClusterUrl(dbConfig) : generateURL(dbConfig);
    }

    //是否支持集群
    protected boolean isSupportCluster() {
        return false;
    }

    //集群生成jdbc url方式
    public String generateClusterUrl(DBConfig dbConfig) {
        return null;
    }

    public abstract String generateURL(DBConfig dbConfig);

    /**
     * 不同类型的数据库的默认的拼接参数。
     */
    protected abstract Map<String, String> getDefaultAppendURL();

    /**
     * 由租户、去掉参数的URL和账套生成shardingId，并追加具体数据库的部分
     */
    @Override
    public String createShardingId(DBConfig dbConfig) {
        int questionMarkIndex = dbConfig.getUrl().indexOf('?');
        String urlId;
        if (questionMarkIndex == -1) {
            urlId = dbConfig.getUrl();
        } else {
            urlId = dbConfig.getUrl().substring(0, questionMarkIndex);
        }
        String sharingId = (dbConfig.getTenantId() + '#' + urlId + '#' + dbConfig.getAccountId()).toLowerCase();
        //加上具体数据库的
        String appendSharingId = doCreateShardingId(dbConfig);
        // The subclass suffix is added only when non-empty, and it is not lower-cased.
        if (!StringUtils.isEmpty(appendSharingId)) {
            sharingId = sharingId + '#' + appendSharingId;
        }
        return sharingId;
    }

    public abstract String doCreateShardingId(DBConfig dbConfig);

    /**
     * Keeps only the parsed pairs whose key the whitelist contains. The result is a new HashMap,
     * so its iteration order is unspecified.
     */
    protected static Map<String, String> toMapWithWhiteList(String url, Set<String> whiteList) {
        Map<String, String> map = toMap(url);
        Map<String, String> allow = new HashMap<String, String>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (whiteList.contains(entry.getKey())) {
                allow.put(entry.getKey(), entry.getValue());
            }
        }
        return allow;
    }

    protected static String assembleUrl(String url, String appendUrl, Set<String> whiteList, Map<String, String> defaultProp) {
        // Order matters. Whitelisted user parameters go in first, and appendURL skips keys already
        // in the URL. So a user value beats a defaultProp value for the same key, and values
        // already in url beat both.
        url = appendURL(url, toMapWithWhiteList(appendUrl, whiteList));
        url = appendURL(url, defaultProp);
        return url;
    }

    protected static Map<String, String> toMap(String appendURL) {
        // Only one leading separator is removed. For "?a=1&&b=", the parts are "a=1", "" and "b=",
        // and only a=1 survives. Pairs with no '=' or an empty value are dropped, and a repeated
        // key keeps its last value. appendURL must not be null.
        if (appendURL.startsWith("&") || appendURL.startsWith("?")) {
            appendURL = appendURL.substring(1);
        }
        Map<String, String> map = new TreeMap<String, String>();
        String[] parts = appendURL.split("&");
        for (String part : parts) {
            int equalsIndex = part.indexOf('=');
            if (equalsIndex != -1 && equalsIndex != part.length() - 1) {
                map.put(part.substring(0, equalsIndex), part.substring(equalsIndex + 1));
            }
        }
        return map;
    }

    protected static String appendURL(String url, Map<String, String> appendMap) {
        final int questionMarkIndex = url.indexOf('?');
        Map<String, String> existsMap;
        if (questionMarkIndex != -1) {
            existsMap = toMap(url.substring(questionMarkIndex + 1));
        } else {
            existsMap = new HashMap<String, String>();
        }

        final StringBuilder sb = new StringBuilder(url);
        char link = questionMarkIndex == -1 ? '?' : '&';
        for (Map.Entry<String, String> entry : appendMap.entrySet()) {
            String key = entry.getKey();
            // The key check is exact and case-sensitive. Parameters already in the URL are never
            // replaced.
            if (!existsMap.containsKey(key)) {
                sb.append(link).append(key).append('=').append(entry.getValue());
                link = '&';
            }
        }
        return sb.toString();
    }

    /**
     * 通过URL追加用户配置URL中的参数，只会追加在配置URL中还没有的参数信息
     */
    public static String appendURL(String url, String appendURL) {
        // A TreeMap from toMap means the pairs are appended in sorted key order.
        return appendURL(url, toMap(appendURL));
    }
}
