/*
 * Keeps a per-process cache of Druid connection pools keyed by account id, username and password,
 * and opens unpooled direct connections through a per-class cache of JDBC drivers.
 * getConnection(Account, Properties) first fills in user and username from each other, then looks
 * up the pool for the key. If the pool is missing it builds one through initalDataSource; if the
 * pool is closed it removes it first and then builds a new one. Every connection it returns has
 * been passed through KSQLExtensionsRegister's login hook. The password is part of the key, so a
 * changed password creates a new pool, and removeDataSouce closes every pool of an account.
 */
package kd.bos.dc.utils;

import com.alibaba.druid.pool.DataSourceDisableException;
import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.db.datasource.DataSourceChangedLogger;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.DriverType;
import kd.bos.ksql.extension.KSQLExtensionsRegister;
import kd.bos.security.KDCallerInfo;
import kd.bos.security.KDReflection;
import kd.bos.security.PermissionManager;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

/**
 * 用于mc（DC）的 数据库连接池操作
 */
public class MCDBUtil {
	/**
	 * Keys have the form accountId#username#password. computeIfAbsent on this concurrent map is
	 * atomic, so concurrent callers build at most one pool per key.
	 */
	private static Map<String, DruidDataSource> dsMap = new ConcurrentHashMap<>();
	public static boolean IS_IN_TEST_ENV = false;

	/**
	 * Driver instances are keyed by driver class name and shared by every direct connection opened
	 * for that class.
	 */
	private static Map<String, Driver> driverMap = new ConcurrentHashMap<String, Driver>();

	/**
	 * Closes and drops every pool whose key begins with the account id followed by '#', so each
	 * username and password variant goes. The '#' stops a shorter id from matching a longer one:
	 * accountId "12" gives prefix "12#", which matches "12#u#p" but not "123#u#p". The permission
	 * check runs before the null check.
	 */
	public static void removeDataSouce(String accountId) {
		PermissionManager.check();
		if (accountId == null) {
			return;
		}

		DataSourceChangedLogger.log("MCDBUtil on remove datasource, accountId=" + accountId);
		String prefix = accountId + '#';
		// The loop runs over a snapshot copy of the keys, so removing entries inside it cannot
		// disturb the iteration. Pools added after the snapshot are left alone.
		for (String key : new ArrayList<>(dsMap.keySet())) {
			DataSourceChangedLogger.log("MCDBUtil check key with prefix " + prefix + ": " + maskKey(key));
			if (key.startsWith(prefix)) {
				// remove returns null when another thread has already taken this key, hence the
				// null check below.
				DruidDataSource ds = dsMap.remove(key);
				DataSourceChangedLogger.log("MCDBUtil remove datasource: " + maskKey(key));
				if (ds != null) {
					try {
						DataSourceChangedLogger.log("MCDBUtil close datasource: " + ds);
						ds.close();
					} catch (Exception e) {
						DataSourceChangedLogger.log("MCDBUtil close datasource error: " + e.getMessage());
						DisCardUtil.discard();
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null account, and it mutates the caller's properties. Every failure is
	 * rethrown as a RuntimeException. A DataSourceDisableException means the pool was closed
	 * between lookup and borrow, and it gets a retry message.
	 */
	public static Connection getConnection(Account currentAccount, Properties properties) {
		if (currentAccount == null) {
			return null;
		}

		fixProperties(properties);
		try {
			String key = createDataSourceKey(currentAccount, properties);
			DruidDataSource ds = dsMap.get(key);
			if (ds == null) {
				initalDataSource(currentAccount, properties);
				ds = dsMap.get(key);
			} else if (ds != null && ds.isClosed()) {// 此数据源已经关闭，应该删掉，并重新初始化
				// The two-argument remove deletes the entry only while it still maps to this
				// closed instance, so a fresh pool another thread has just installed is kept.
				dsMap.remove(key, ds);// 删除此数据源，另一线程已换上的新数据源保留
				initalDataSource(currentAccount, properties);
				ds = dsMap.get(key);
			}
			return KSQLExtensionsRegister.handleLoginConnectionAfterInit(ds.getConnection());
		} catch (Throwable e) {
			if (e instanceof DataSourceDisableException) {
				String msg = "Get db connection failed, datasource was closed(pwd changed or tenant removed), please retry.";
				DataSourceChangedLogger.log(msg);
				throw new RuntimeException(msg, e);
			} else {
				String msg = "Get db connection failed: ";
				DataSourceChangedLogger.log(msg + e.getMessage());
				throw new RuntimeException(msg + e.getMessage(), e);
			}
		}
	}

	/**
	 * computeIfAbsent keeps any pool already under the key, even a closed one. For that reason
	 * getConnection removes a closed pool before it calls this method.
	 */
	public static void initalDataSource(final Account currentAccount, final Properties properties) {
		PermissionManager.check();
		fixProperties(properties);
		String key = createDataSourceKey(currentAccount, properties);
		dsMap.computeIfAbsent(key, k -> getDataSource(properties));
	}

	/**
	 * The whole Properties object is also passed as connect properties, so extra driver settings
	 * reach the driver. Druid opens the initial connections on first use, not here.
	 */
	private static DruidDataSource getDataSource(Properties properties) {
		// 使用druidDataSource
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUrl(properties.getProperty("url"));
		dataSource.setUsername(properties.getProperty("username"));
		dataSource.setPassword(properties.getProperty("password"));
		dataSource.setDriverClassName(properties.getProperty("driverClassName"));
		dataSource.setConnectProperties(properties);
		// 配置初始化大小、最小、最大
		dataSource.setInitialSize(2);
		dataSource.setMinIdle(1);
		dataSource.setMaxActive(getMaxActive());

		// Connections held longer than 600 seconds are reclaimed. A borrower waits at most 20 ×
		// 1000 = 20000 ms for a free connection.
		dataSource.setRemoveAbandoned(true);/// 是否自动回收超时连接
		dataSource.setRemoveAbandonedTimeout(600);/// 超时时间(以秒数为单位)
		dataSource.setMaxWait(20 * 1000);
		// 每隔20秒检测数据库连接是否有效
		dataSource.setTimeBetweenEvictionRunsMillis(20 * 1000);
		// 用来检测连接是否有效的sql，要求是一个查询语句，常用select 'x'。
		// 如果validationQuery为null，testOnBorrow、testOnReturn、testWhileIdle都不会起作用
		dataSource.setValidationQuery("select  1 from t_open_3rdapps");
		// 空闲检测时执行validationQuery检测连接是否有效
		dataSource.setTestWhileIdle(true);
		// 申请连接时执行validationQuery检测连接是否有效，做了这个配置会降低性能
		dataSource.setTestOnBorrow(true);
		DataSourceChangedLogger.log("MCDBUtil createDataSource: " + dataSource.getUrl());
		return dataSource;
	}

	/**
	 * The system property is used only when it is non-empty and numeric. For example, "80" gives
	 * 80, while "abc" or an unset property gives 50.
	 */
	private static int getMaxActive() {
		// 从系统属性读取最大连接数，默认50
		int maxActive = 50;
		String maxActiveString = System.getProperty("login_conection_pools");
		if (StringUtils.isNotEmpty(maxActiveString) && StringUtils.isNumericString(maxActiveString)) {
			maxActive = Integer.parseInt(maxActiveString);
		}
		return maxActive;
	}

	/**
	 * This path has no pooling: each call opens a new physical connection through driver.connect,
	 * and the caller owns that connection.
	 */
	public static Connection getConnection(Properties properties) throws Exception {
		fixProperties(properties);

		if (KDReflection.isEnableSecurity()) {
			// The caller is found by walking the stack past MCDBUtil frames, and the exception
			// message names the caller's class and method.
			KDCallerInfo caller = KDReflection.getCallerClassUntilNot(MCDBUtil.class);
			if (KDReflection.isCustomerClass(caller.getCallerClass())) {
				String msg = Resources.get("bos-dbengine", "MCDBUtil_0", "禁止获取数据连接: ", new Object[0]);
				msg += caller.getCallerClass().getName() + '#'
						+ KDReflection.getCallerMethodName(caller.getCallStackDepth());
				throw KDReflection.securityException(msg);
			}
		}

		String cls = properties.getProperty("driverClassName");
		// The driver is created by reflection the first time its class name is seen. If creation
		// throws, computeIfAbsent records no mapping, so the next call tries again.
		Driver driver = driverMap.computeIfAbsent(cls, driverClass -> {
			try {
				synchronized (driverMap) {
					return (Driver) Class.forName(cls).newInstance();
				}
			} catch (Exception e) {
				throw new RuntimeException("Create driver instance  " + cls + " failed: " + e.getMessage(), e);
			}
		});

		if (!properties.containsKey("user") && properties.containsKey("username")) {
			properties.setProperty("user", properties.getProperty("username"));
		}

		String url = properties.getProperty("url");
		try {
			return KSQLExtensionsRegister.handleLoginConnectionAfterInit(driver.connect(url, properties));
		} catch (Exception e) {
			// The URL is included in the wrapped message so a failed connection can be traced to
			// its target.
			throw new Exception("MC getConnection error, url=" + url + ": " + e.getMessage(), e);
		}
	}

	/**
	 * 根据驱动类名返回数据库类型
	 * 
	 * @param driverName
	 * @return
	 */
	private static int getDBTypeByDriver(String driverName) {
		return DriverType.getDriverTypeByString(driverName).getDbType();
	}

	/**
	 * Only the driver class and URL are set, so any credentials must travel inside the URL.
	 */
	public static Connection getConnection(String driverName, String url) throws Exception {
		return KSQLExtensionsRegister.handleLoginConnectionAfterInit(getConnection(getDBProperties(driverName, url)));
	}

	public static Properties getDBProperties(String driverName, String url) {
		Properties p = new Properties();
		p.setProperty("driverClassName", driverName);
		p.setProperty("url", url);
		return p;
	}

	/**
	 * Each of "user" and "username" is filled from the other when only the other is present. With
	 * neither (the user given in the URL), both stay unset.
	 */
	private static void fixProperties(Properties properties) {
		if (!properties.containsKey("user") && properties.containsKey("username")) {
			properties.setProperty("user", properties.getProperty("username"));
		}

		if (!properties.containsKey("username") && properties.containsKey("user")) {
			properties.setProperty("username", properties.getProperty("user"));
		}
	}

	/**
	 * For example, account "100", user "sa" and password "pw" give "100#sa#pw". An unset username
	 * or password appears as the text "null".
	 */
	private static String createDataSourceKey(final Account currentAccount, final Properties properties) {
		return currentAccount.getAccountId() + '#' + properties.getProperty("username") // 用户名变化，连接也需要变化
				+ '#' + properties.getProperty("password");// 密码变更时，也需要重新建立连接
	}

	// 日志中只保留账套标识，隐藏用户名和密码
	private static String maskKey(String key) {
		// Keeps everything up to and including the first '#' and masks the rest, so "100#sa#pw"
		// becomes "100#***". A key with no '#' is returned unchanged.
		int end = key.indexOf('#');
		return end < 0 ? key : key.substring(0, end + 1) + "***";
	}
}
