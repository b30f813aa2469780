/*
 * Names a logical database by a route key, normalised to trimmed lower case, with an optional map
 * that sends given tables to other keys. Built-in routes and every key passed to of are cached in
 * one shared concurrent map, so of returns one instance per key, while the public constructor
 * bypasses the cache. Keys containing a dot form a hierarchy whose parent is the text before the
 * first dot. Methods that touch the table map are synchronized on the instance, so they can be
 * called from several threads.
 */
package kd.bos.db;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.TableName;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据库路由.
 */
@SdkPublic
@ScriptDeprecated
public final class DBRoute {

	/**
	 * basedata.
	 */
	public static final DBRoute basedata = new DBRoute("basedata");

	/**
	 * basedata.
	 */
	public static final DBRoute base = basedata;

	/**
	 * basedata.
	 */
	public static final DBRoute main = basedata;

	/**
	 * sys.meta.
	 */
	public static final DBRoute meta = new DBRoute("sys.meta");

	/**
	 * wf.
	 */
	public static final DBRoute workflow = new DBRoute("wf");

	/**
	 * log.
	 */
	public static final DBRoute log = new DBRoute("log");

	/**
	 * permission.
	 */
	public static final DBRoute permission = new DBRoute("permission");
	
	/**
	 * qing.
	 */
	public static final DBRoute qing = new DBRoute("qing");

	/**
	 * of(DBRoute.basedata.getRouteKey()) == DBRoute.basedata.
	 */
	private static final Map<String, DBRoute> sharedDBRouteMap = new ConcurrentHashMap<>();

	static {
		// base and main are aliases of basedata, so they need no entries of their own.
		sharedDBRouteMap.put(basedata.getRouteKey(), basedata);
		sharedDBRouteMap.put(meta.getRouteKey(), meta);
		sharedDBRouteMap.put(workflow.getRouteKey(), workflow);
		sharedDBRouteMap.put(log.getRouteKey(), log);
		sharedDBRouteMap.put(permission.getRouteKey(), permission);
		sharedDBRouteMap.put(qing.getRouteKey(), qing);
	}

	/**
	 * 获取路由键对应的路由对象.
	 * <br>注意: 非字面常量路由键获取的路由对象可能存在内存泄漏, 应当避免.
	 * 
	 * @param routeKey 路由键.
	 * 
	 * @return DBRoute.
	 */
	public static DBRoute of(String routeKey) {
		// Normalises the same way as the constructor, so " Basedata " resolves to the basedata
		// constant and null resolves to the "" route.
		routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
		DBRoute route = sharedDBRouteMap.get(routeKey);
		// A plain get serves the common hit. computeIfAbsent makes concurrent first callers share
		// one new instance, which then stays in the map for good.
		if (route == null) {
			route = sharedDBRouteMap.computeIfAbsent(routeKey, key -> new DBRoute(key));
		}
		return route;
	}

	/**
	 * 获取DBRoute对应的路由键.
	 * 
	 * @param dbRoute DBRoute.
	 * 
	 * @return dbRoute为null时返回"", 否则返回dbRoute.getRouteKey().
	 */
	public static String getRouteKey(DBRoute dbRoute) {
		return dbRoute == null ? "" : dbRoute.getRouteKey();
	}

	private final String routeKey;
	private Map<String, String> tableRouteMap;

	/**
	 * 构造一个数据库路由.
	 * <p>推荐使用{@link #of(String)}, 避免新建路由.
	 */
	public DBRoute(String routeKey) {
		this.routeKey = routeKey == null ? "" : routeKey.trim().toLowerCase();
	}

	/**
	 * 是否是根数据库路由.
	 */
	@SdkInternal
	public boolean isRoot() {
		// "sys.meta" is not a root route; "basedata" is.
		return this.routeKey.indexOf('.') == -1;
	}

	/**
	 * 获取父路由.
	 * 
	 * @return DBRoute; 若{@link #isRoot()}为true返回null.
	 */
	@SdkInternal
	public DBRoute parent() {
		// Cuts at the first dot, so "a.b.c" has "a" as its parent, not "a.b". The parent comes
		// from of, so it is cached too.
		int p = this.routeKey.indexOf('.');
		if (p == -1) {
			return null;
		}
		return of(this.routeKey.substring(0, p));
	}

	/**
	 * 获取路由键.
	 * 
	 * @return routeKey
	 */
	public String getRouteKey() {
		return this.routeKey;
	}

	/**
	 * 获取表对应的路由键, 未设置时返回本路由键.
	 * 
	 * @param table 表名.
	 */
	@SdkInternal
	public synchronized String getTableRouteKey(String table) {
		if (tableRouteMap != null) {
			// Keys are normalised through TableName on both store and lookup so that they match.
			// table must be non-null once the map exists.
			table = TableName.of(table.trim()).getOriginalName();
			String routeKey = tableRouteMap.get(table);
			if (routeKey != null) {
				return routeKey;
			}
		}
		return this.routeKey;
	}

	/**
	 * 设置表对应的路由键.
	 * 
	 * @param table 表名.
	 * @param tableRouteKey 路由键.
	 * 
	 * @return this
	 */
	@SdkInternal
	public synchronized DBRoute setTableRouteKey(String table, String tableRouteKey) {
		if (tableRouteMap == null) {
			tableRouteMap = new HashMap<>();
		}
		// A later call for the same normalised table replaces the earlier route key.
		table = TableName.of(table.trim()).getOriginalName();
		tableRouteMap.put(table, tableRouteKey);
		return this;
	}

	/**
	 * 是否没有表路由键.
	 */
	@SdkInternal
	public synchronized boolean hasEmptyTableRouteKey() {
		return tableRouteMap == null || tableRouteMap.size() == 0;
	}

	/**
	 * 复制到新路由键的路由.
	 */
	@SdkInternal
	public synchronized DBRoute copy(String newRouteKey) {
		DBRoute c = new DBRoute(newRouteKey);
		if (!this.hasEmptyTableRouteKey()) {
			// The copy gets its own map, so later setTableRouteKey calls on either route do not
			// affect the other.
			c.tableRouteMap = new HashMap<>(this.tableRouteMap);
		}
		return c;
	}

	/**
	 * 打印.
	 */
	@Override
	@SdkInternal
	public String toString() {
		// A route with no table map prints as, for example, "wf({})".
		return routeKey + "(" + (tableRouteMap == null ? "{}" : tableRouteMap) + ")";
	}

}
