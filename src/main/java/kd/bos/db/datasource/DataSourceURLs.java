/*
 * Builds JDBC connection strings for many database types, each wrapped in a "jdbc:ksql:<driver
 * class>:dbtype=<type>:" prefix, for either one host or a cluster host list. The public genURL and
 * genClusterUrl methods get a bare URL from genURL0 and then pass it through appendURL, first with
 * user-supplied parameters filtered by a per-type whitelist, then with built-in defaults for that
 * type. Because appendURL never overrides a key already in the query, whichever source adds a key
 * first wins. Every setting is read from system properties once, at class load, and the static
 * block fills the whitelists.
 */
package kd.bos.db.datasource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.bundle.Resources;
import kd.bos.db.DBType;
import kd.bos.util.StringUtils;

/**
 * @deprecated 请勿使用
 * */
@Deprecated
public class DataSourceURLs {
	
	// 默认使用MySQL-Connector/J进行连接，不使用MariaDBDriver
	private static boolean useMysqlDbDriver = Boolean.parseBoolean(System.getProperty("datasource.mysql", "true"));

	/**
	 * Only the value "5" switches TiDB to the tidb-mysql driver in genURL0; the default "8" or any
	 * other value builds a MySQL Connector/J URL.
	 */
	private static String TIDB_JDBC_DRIVER_VERSION = System.getProperty("db.tidb.jdbc_driver_version", "8");

	// Enable or disable loading data from local file
	private static final boolean allowLoadLocalInfile = Boolean.parseBoolean(System.getProperty("db.mysql.url.allowLoadLocalInfile", "true"));
	
	/**
	 * A DM cluster URL uses this name twice, as the host part and as the query key whose value is
	 * the bracketed address list.
	 */
	@Deprecated
	public final static String dmClusterServerName = System.getProperty("db.dm.cluster.serverName", "dmrw");
	
	// 这是用户自定义追加的参数，可以不以&开头
	private static final String MYSQL_URL_APPEND = System.getProperty("db.mysql.url.append", "");
	private static final String PG_URL_APPEND = System.getProperty("db.pg.url.append", "");
	private static final String ORACLE_URL_APPEND = System.getProperty("db.oracle.url.append", "");
	private static final String SQLSERVER_URL_APPEND = System.getProperty("db.sqlserver.url.append", "");
	private static final String DM_URL_APPEND = System.getProperty("db.dm.url.append", "");
	// 达梦驱动添加日志
	private static final boolean dmUsePrepareOptimize = Boolean.parseBoolean(System.getProperty("db.dm.url.prepareOptimize", "false"));
	private static final boolean dmUseLog = Boolean.parseBoolean(System.getProperty("db.dm.url.useLog", "false"));
    private static final String dmLogDir = System.getProperty("db.dm.url.logDir", System.getProperty("java.io.tmpdir"));
	private static final String dmLogLevel = System.getProperty("db.dm.url.logLevel", "all");
	
	@Deprecated
	public final static boolean sqlServerUnusedTLS = Boolean.parseBoolean(System.getProperty("db.sqlserver.url.unusedTLS", "false"));

	/**
	 * Only keys in the matching set survive getAppendURL0; within this class the static block
	 * fills only the MySQL set and the three cluster sets below.
	 */
	private static final Set<String> MYSQL_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> PG_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> ORACLE_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> SQLSERVER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> DM_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	// 这是用户自定义追加的参数，可以不以&开头
	private static final String DM_CLUSTER_URL_APPEND = System.getProperty("db.dm.cluster.url.append", "rwSeparate=0&rwPercent=0&login_mode=1");
	private static final String PG_CLUSTER_URL_APPEND = System.getProperty("db.pg.cluster.url.append", "targetServerType=primary");
	private static final String GAUSSDB_CLUSTER_URL_APPEND = System.getProperty("db.gaussdb.cluster.url.append", "targetServerType=master");
	private static final Set<String> DM_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> PG_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	private static final Set<String> GAUSSDB_CLUSTER_APPEND_WHITE_LIST = new CopyOnWriteArraySet<>();
	
	/**
	 * Gates the cursor-fetch defaults for PostgreSQL, KingBase and Vastbase in
	 * getDefaultAppendURL.
	 */
	private static boolean pgUseCursorFetch = true;
	
	static{
		MYSQL_APPEND_WHITE_LIST.add("disableMariaDbDriver");
		MYSQL_APPEND_WHITE_LIST.add("rewriteBatchedStatements");
		MYSQL_APPEND_WHITE_LIST.add("characterEncoding");
		MYSQL_APPEND_WHITE_LIST.add("connectionCollation");
		// dm cluster white check
		String dmClusterWriteListKeys = System.getProperty("db.dm.cluster.url.writeListKeys",
				"rwSeparate,rwPercent,login_mode");
		// An empty property leaves the set empty, so every cluster parameter is dropped; the split
		// does not trim, so "a, b" stores " b" and a key b would not match.
		if (dmClusterWriteListKeys.length() > 0) {
			DM_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(dmClusterWriteListKeys.split(",")));
		}
		// pg cluster white check
		String pgClusterWriteListKeys = System.getProperty("db.pg.cluster.url.writeListKeys", "targetServerType");
		if (pgClusterWriteListKeys.length() > 0) {
			PG_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(pgClusterWriteListKeys.split(",")));
		}
		// gaussdb cluster white check
		String gsClusterWriteListKeys = System.getProperty("db.gaussdb.cluster.url.writeListKeys", "targetServerType");
		if (gsClusterWriteListKeys.length() > 0) {
			GAUSSDB_CLUSTER_APPEND_WHITE_LIST.addAll(Arrays.asList(gsClusterWriteListKeys.split(",")));
		}
	}
	
	@Deprecated
	public static boolean isPgUseCursorFetch() {
		return pgUseCursorFetch;
	}
	
	@Deprecated
	public static boolean isUseMariaDbDriver() {
		return !useMysqlDbDriver;
	}

	@Deprecated
	public static String getTiDBJDBCDriverVersion() {
		return TIDB_JDBC_DRIVER_VERSION;
	}

	@Deprecated
	public static boolean isTiDBUseDriver5() {
		// With the default version "8" this is false.
		return "5".equals(DataSourceURLs.getTiDBJDBCDriverVersion());
	}

	@Deprecated
	public static boolean isAllowLoadLocalInfile() {
		return allowLoadLocalInfile;
	}
	
	@Deprecated
	public static String genURL(DBType dbType, String ip, int port, String db) {
		// Order matters: user parameters go in before defaults, so a user
		// "rewriteBatchedStatements=false" is kept and the default "true" is skipped.
		String url = genURL0(dbType, ip, port, db, false, null);
		// 追加用户自定义信息
		url = appendURL(url, getAppendURL(dbType));
		// 追加默认参数信息，如果有相同参数，则以已存在的参数为准
		url = appendURL(url, getDefaultAppendURL(dbType));
		return url;
	}
	
	/**
	 * With isCluster set, dbUrl holds a comma-separated "host:port" list and ip and port are not
	 * read on those branches; types with no cluster branch build from ip and port either way.
	 */
	private static String genURL0(DBType dbType, String ip, int port, String db, boolean isCluster, String dbUrl){
		switch (dbType) {
		case Oracle:
			if (isCluster) {
				StringBuilder sb = new StringBuilder();
				sb.append("jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@(DESCRIPTION=(ENABLE=BROKEN)(LOAD_BALANCE=on)(FAILOVER=on)(ADDRESS_LIST=");
				// Each entry must contain ':'; "h1:1521,h2:1521" yields two ADDRESS elements,
				// while an entry without a colon throws ArrayIndexOutOfBoundsException on
				// ipPort[1].
				String[] allIpPort = dbUrl.split(",");
				for (String singleIpPort : allIpPort) {
					String[] ipPort = singleIpPort.split(":");
					sb.append("(ADDRESS=(PROTOCOL=tcp)(HOST=");
					sb.append(ipPort[0]);
					sb.append(")(PORT=");
					sb.append(ipPort[1]);
					sb.append("))");
				}
				sb.append(")(CONNECT_DATA=(SERVICE_NAME=");
				sb.append(db);
				sb.append(")))");
				return sb.toString();
			}
			return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@" + ip
					+ ":" + port + "/" + db;
		case MySQL:
			String url;
			// The MariaDB choice is checked before isCluster; a cluster URL takes the address list
			// with either driver.
			if(isUseMariaDbDriver()){
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + (isCluster ? dbUrl : ip + ":" + port) + "/" + db;
			} else if (isCluster) {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + dbUrl + "/" + db;
			} else {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":" + port + "/" + db;
			}
			return url;
		case Gbase:
			if(isCluster) {
				 return "jdbc:ksql:org.gbase.Driver:dbtype=gbase:jdbc:gbase://" + dbUrl + "/" + db;
			}
			return "jdbc:ksql:org.gbase.Driver:dbtype=gbase:jdbc:gbase://" + ip + ":" + port + "/" + db;
		case PostgreSQL:
			if (isCluster) {
				return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + dbUrl + "/" + db;
			}
			return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + ip + ":" + port + "/" + db;
		case GS:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=gs:jdbc:postgresql://" + ip + ":" + port + "/" + db;
		case GS100:
			return "jdbc:ksql:com.huawei.gauss.jdbc.ZenithDriver:dbtype=gs100:jdbc:zenith:@" + ip + ":" + port;
		case GaussDB:
			if (isCluster) {
				return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + dbUrl + "/" + db;
			}
			return "jdbc:ksql:com.huawei.opengauss.jdbc.Driver:dbtype=gaussdb:jdbc:opengauss://" + ip + ":" + port
					+ "/" + db;

		case Gauss200:
			if (isCluster) {
				return "jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + dbUrl + "/" + db;
			}
			return "jdbc:ksql:com.huawei.gauss200.jdbc.Driver:dbtype=gauss200:jdbc:gaussdb://" + ip + ":" + port + "/"
					+ db;
		case DM:
			if(isCluster) {
				return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + dmClusterServerName + "?"
						+ dmClusterServerName + "=(" + dbUrl + ")";
			}
			return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + ip + ":" + port + "/"
					+ db + "?schema=" + db + "&compatibleMode=oracle";
		case SQLServer:
			// SQL Server options are ';'-separated and the URL has no '?', so any parameters
			// appendURL adds start with '?'.
			return "jdbc:ksql:com.microsoft.sqlserver.jdbc.SQLServerDriver:dbtype=sqlserver:jdbc:sqlserver://" + ip
					+ ":" + port + ";DatabaseName=" + db + (sqlServerUnusedTLS ? ";encrypt=false;trustServerCertificate=true" : "");
		case KingBase:
			return "jdbc:ksql:com.kingbase8.Driver:dbtype=kingbase:jdbc:kingbase8://" + ip + ":" + port + "/" + db;
		case Vastbase:
			return "jdbc:ksql:cn.com.vastbase.Driver:dbtype=vastbase:jdbc:vastbase://" + ip + ":" + port + "/" + db;
		case TDSQL:
			if(isCluster) {
				return "jdbc:ksql:com.tencentcloud.tdsql.mysql.cj.jdbc.Driver:dbtype=tdsql:jdbc:tdsql-mysql:loadbalance://" + dbUrl + "/" + db;
			}
			return "jdbc:ksql:com.tencentcloud.tdsql.mysql.cj.jdbc.Driver:dbtype=tdsql:jdbc:tdsql-mysql://" + ip + ":" + port + "/"
					+ db;
		case TiDB:
			if(isTiDBUseDriver5()){
				return "jdbc:ksql:com.kingdee.tidb.mysql.jdbc.Driver:dbtype=tidb:jdbc:tidb-mysql://" + ip + ":" + port + "/" + db;
			}
			return "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=tidb:jdbc:mysql://" + ip + ":" + port + "/" + db;
		case YasDB:
		    if(isCluster){
                return "jdbc:ksql:com.yashandb.jdbc.Driver:dbtype=yasdb:jdbc:yasdb://" + dbUrl + "/" + db;
            }
            return "jdbc:ksql:com.yashandb.jdbc.Driver:dbtype=yasdb:jdbc:yasdb://" + ip + ":" + port + "/" + db;
		case OceanBase_Oracle:
		    if(isCluster) {
                return "jdbc:ksql:com.oceanbase.jdbc.Driver:dbtype=oceanbase_oracle:jdbc:oceanbase://" + dbUrl + "/"+ db;
            }
            return "jdbc:ksql:com.oceanbase.jdbc.Driver:dbtype=oceanbase_oracle:jdbc:oceanbase://" + ip + ":" + port + "/" + db;
		case HANA:
			// The URL already ends in "/?databaseName=...", so appended parameters join with '&'.
			return "jdbc:ksql:com.sap.db.jdbc.Driver:dbtype=hana:jdbc:sap://" + ip + ":" + port + "/?databaseName=" + db;
		case Greenplum:
			if(isCluster) {
				return "jdbc:ksql:com.pivotal.jdbc.GreenplumDriver:dbtype=greenplum:jdbc:pivotal:greenplum://" + dbUrl + ";;DatabaseName=" + db;
			}
			return "jdbc:ksql:com.pivotal.jdbc.GreenplumDriver:dbtype=greenplum:jdbc:pivotal:greenplum://" + ip + ":" + port + ";;DatabaseName=" + db;
		case ClickHouse:
			return "jdbc:ksql:com.clickhouse.jdbc.ClickHouseDriver:dbtype=clickhouse:jdbc:clickhouse://" + ip + ":" + port + "/" + db;
		default:
			// Any type without a case, for example one added to DBType later, ends here with a
			// localized message followed by the type and address.
			String msg = Resources
					.get("bos-dbengine", "DataSourceURLs_0", "[数据中心实例]不支持的数据库类型：",
					new Object[0])
					+ dbType + ", ip=" + ip + ", port=" + port + ", db=" + db;
			throw new RuntimeException(msg);
		}
	}

	// 这里不进行空值判断，若传递空值，是代码问题
	@Deprecated
	public static String appendURL(String url, Map<String, String> appendMap){
		// Only the text after the first '?' is parsed for existing keys; a key with an empty value
		// there (such as "a=") is dropped by toMap, so appendMap can still add "a".
		int p = url.indexOf('?');
		Map<String, String> existsMap;
		if(p != -1) {
			existsMap = toMap(url.substring(p + 1));
		} else {
			existsMap = new HashMap<>();
		}

		StringBuilder sb = new StringBuilder(url);
		// Example: "x?a=1" with {a=2, b=3} gives "x?a=1&b=3"; "x" with the same map gives
		// "x?a=2&b=3".
		char link = p == -1 ? '?' : '&';

		for(Map.Entry<String, String> entry : appendMap.entrySet()){
			String key = entry.getKey();
			// 若参数已存在，则以当前存在的参数为准
			if(!existsMap.containsKey(key)) {
				sb.append(link).append(key).append('=').append(entry.getValue());
				link = '&';
			}
		}
		
		return sb.toString();
	}
	
    @Deprecated
	public static String genURL(DBType dbType, String ip, int port, String db, String schema) {
		// genURL already applied the user and default parameters, so the repeated getAppendURL
		// pass below adds nothing, since every key it returns is already present.
		String url = genURL(dbType, ip, port, db);
		url = appendURL(url, getAppendURL(dbType));
		Map<String, String> append = new HashMap<>(8);

		if (DBType.Greenplum == dbType) {
			// Greenplum takes the schema as a raw initialization statement appended after its
			// ';;DatabaseName=' options, not as a query parameter.
			url += ";initializationString=set search_path to " + schema;
		} else {
			append.put("currentSchema", schema);
		}
		
		url = appendURL(url, append);

		return url;
	}
	
	@Deprecated
	public static String appendURL(String url, String appendURL) {
		return appendURL(url, toMap(appendURL));
	}
	
	@Deprecated
	private static Map<String, String> toMap(String appendURL) {
		// Strips a single leading '&' or '?' only; "&a=1&b=&c" parses to {a=1} because entries
		// with no '=' or an empty value are skipped.
		if(appendURL.startsWith("&") || appendURL.startsWith("?")) {
			appendURL = appendURL.substring(1);
		}

		// A TreeMap sorts keys, so appendURL writes defaults in alphabetical key order, not in
		// their order in the source string.
		Map<String, String> map = new TreeMap<>();
		String[] ps = appendURL.split("&");

		for(String s : ps) {
			int r = s.indexOf('=');

			if(r == -1 || r == s.length() - 1) {
				// 跳过没有值的参数
				continue;
			}

			// Splitting at the first '=' keeps any later '=' in the value ("k=a=b" maps k to
			// "a=b"); a repeated key keeps its last value.
			map.put(s.substring(0, r), s.substring(r + 1));
		}

		return map;
	}
	
	@Deprecated
	public static Map<String, String> getDefaultAppendURL(DBType dbType) {
		// Types not matched below get an empty map, so genURL adds no defaults for them.
		if (dbType == DBType.MySQL) {
			return toMap(getDefaultMySqlAppendURL());
		}
		else if (dbType == DBType.DM) {
			return toMap(getDefaultDMSqlAppendURL());
		}
		else if ((dbType == DBType.PostgreSQL
				|| dbType == DBType.KingBase
				|| dbType == DBType.Vastbase)
				&& pgUseCursorFetch) {
			return toMap(getDefaultPostgreSqlAppendURL());
		}
		else if (dbType == DBType.TDSQL) {
			return toMap(getDefaultTDSqlAppendURL());
		}
		else if (dbType == DBType.TiDB) {
			return toMap(getDefaultTiDBAppendURL());
		}
		else if (dbType == DBType.Gbase) {
			return toMap(getDefaultGbaseppendURL());
		}
		else if (dbType == DBType.GaussDB) {
			return toMap(getDefaultGaussDBppendURL());
		}
		else if (dbType == DBType.OceanBase_Oracle) {
		    return toMap(getDefaultOBSqlAppendURL());
        }
		else if (dbType == DBType.ClickHouse) {
			return toMap(getDefaultClickHouseAppendURL());
		}

		return new HashMap<>();
	}

	@Deprecated
	public static Map<String, String> getAppendURL(DBType dbType) {
		if (dbType == DBType.MySQL) {
			return getAppendURL0(MYSQL_URL_APPEND, MYSQL_APPEND_WHITE_LIST);
		}
		else if (dbType == DBType.PostgreSQL) {
			return getAppendURL0(PG_URL_APPEND, PG_APPEND_WHITE_LIST);
		}
		else if (dbType == DBType.Oracle) {
			return getAppendURL0(ORACLE_URL_APPEND, ORACLE_APPEND_WHITE_LIST);
		}
		else if (dbType == DBType.SQLServer) {
			return getAppendURL0(SQLSERVER_URL_APPEND, SQLSERVER_APPEND_WHITE_LIST);
		}
		else if (dbType == DBType.DM) {
			return getAppendURL0(DM_URL_APPEND, DM_APPEND_WHITE_LIST);
		}
		
		return new HashMap<>();
	}

	@Deprecated
	public static Map<String, String> getClusterAppendURL(DBType dbType) {
		if (dbType == DBType.DM) {
			return getAppendURL0(DM_CLUSTER_URL_APPEND, DM_CLUSTER_APPEND_WHITE_LIST);
		} else if (dbType == DBType.PostgreSQL) {
			return getAppendURL0(PG_CLUSTER_URL_APPEND, PG_CLUSTER_APPEND_WHITE_LIST);
		} else if (dbType == DBType.GaussDB) {
			return getAppendURL0(GAUSSDB_CLUSTER_URL_APPEND, GAUSSDB_CLUSTER_APPEND_WHITE_LIST);
		}
		return new HashMap<>();
	}
	
	/**
	 * Parses the raw property string and keeps only whitelisted keys; a key absent from the
	 * whitelist is dropped without notice.
	 */
	private static Map<String, String> getAppendURL0(String url, Set<String> whiteList){
		Map<String, String> map = toMap(url);
		Map<String, String> allow = new HashMap<>(map.size());

		for(Map.Entry<String, String> entry : map.entrySet()){
			if(whiteList.contains(entry.getKey())){
				allow.put(entry.getKey(), entry.getValue());
			}
		}

		return allow;
	}

	@Deprecated
	public static String getDefaultMySqlAppendURL() {
		// Time zone defaults to Asia/Shanghai unless the mysql.serverTimezone system property
		// overrides it.
		String serverTimezone = System.getProperty("mysql.serverTimezone", "Asia/Shanghai");
		String common = "serverTimezone=" + serverTimezone
				+ "&zeroDateTimeBehavior=round"
				+ "&useUnicode=true&characterEncoding=UTF-8&rewriteBatchedStatements=true";

		String fetch = "&allowMultiQueries=true&defaultFetchSize=1000&useCursorFetch=true&useServerPrepStmts=true"
				+ "&cachePrepStmts=false&prepStmtCacheSize=5&prepStmtCacheSqlLimit=4096";
		String allowLoadLocalInfileUrl = "&allowLoadLocalInfile=true";
		if (!allowLoadLocalInfile) {
			allowLoadLocalInfileUrl = "&allowLoadLocalInfile=false";
		}
		// Concatenation order does not affect the final URL because toMap re-sorts the keys.
		return common + allowLoadLocalInfileUrl + fetch;
	}

	@Deprecated
	public static String getDefaultTDSqlAppendURL() {
		return "allowMultiQueries=true&allowLoadLocalInfile=true";
	}

	@Deprecated
	public static String getDefaultTiDBAppendURL(){
		String common = "zeroDateTimeBehavior=round";
		String fetch = "&allowMultiQueries=true&rewriteBatchedStatements=true&useServerPrepStmts=true";
		String allowLoadLocalInfileUrl = "&allowLoadLocalInfile=true";
		if (!allowLoadLocalInfile) {
			allowLoadLocalInfileUrl = "&allowLoadLocalInfile=false";
		}
		return common + allowLoadLocalInfileUrl + fetch;
	}

	@Deprecated
	public static String getDefaultGbaseppendURL() {
		return "batchMode=off&useCursorFetch=true&defaultRowFetchSize=5000";
	}

	@Deprecated
	public static String getDefaultGaussDBppendURL() {
		return "batchMode=off&useCursorFetch=true&defaultRowFetchSize=5000";
	}

	@Deprecated
	public static String getDefaultDMSqlAppendURL() {
		StringBuilder ret = new StringBuilder();
		// If only logging is on, the string starts with '&', which toMap strips; with both
		// switches off the map comes out empty.
		if (dmUsePrepareOptimize) {
			ret.append("prepareOptimize=true");
		}
		if (dmUseLog && StringUtils.isNotEmpty(dmLogDir)) {
			ret.append("&logLevel=").append(dmLogLevel).append("&logDir=").append(dmLogDir);
		}
		return ret.toString();
	}
	
	@Deprecated
	public static String getDefaultPostgreSqlAppendURL() {
		return "useCursorFetch=true&defaultRowFetchSize=5000";
	}

	@Deprecated
	public static String getDefaultClickHouseAppendURL() {
		return "socket_timeout=600000";
	}
	
	@Deprecated
	public static String genClusterUrl(DBType dbType, String clusterDbUrl, String db, String schema) {
		// currentSchema is added for every type here, while the three-argument call adds defaults
		// only for MySQL, GaussDB and Gbase.
		String url = genClusterUrl(dbType, clusterDbUrl, db);
		Map<String, String> append = new HashMap<>(8);
		append.put("currentSchema", schema);
		url =  appendURL(url, append);
		// MySQL再追加默认参数
		if (dbType == DBType.MySQL) {
			url = appendURL(url, getDefaultAppendURL(dbType));
		}
		return url;
	}
	
	// 根据数据库类型，生成应用连接的url
	@Deprecated
	public static String genClusterUrl(DBType dbType, String clusterDbUrl, String db) {
		// clusterDbUrl carries the address list; the null ip and -1 port are not read by the
		// cluster branches of genURL0.
		String url = genURL0(dbType, null, -1, db, true, clusterDbUrl);
		// 追加用户自定义信息
		url = appendURL(url, getClusterAppendURL(dbType));
		// 追加默认参数
		if(dbType == DBType.MySQL
			|| dbType == DBType.GaussDB
			|| dbType == DBType.Gbase
		){
			url = appendURL(url, getDefaultAppendURL(dbType));
		}

		return url;
	}

    @Deprecated
	public static String getDefaultOBSqlAppendURL() {
        return "pool=false&useBulkStmts=true&rewriteBatchedStatements=true&useServerPrepStmts=true&usePieceData=true&useCursorFetch=true&defaultFetchSize=5000&allowLoadLocalInfile=true";
    }
}
