/*
 * Defers data-source registration: each setupDataSource call captures its arguments in a callback
 * stored in a static list, and the package-private init replays them in insertion order through
 * DataSourceInfo.setupDataSource. The list is never cleared, so each call to init replays every
 * registration again.
 */
package kd.bos.db.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.db.DBType;
import kd.sdk.annotation.ScriptDeprecated;

/**
 * 如果需要在应用启动前初始化数据源组装数据，就要使用这个
 */
@ScriptDeprecated
public class InitCustomDataSource {

	private static final List<LazyCaller> initCallers = new ArrayList<LazyCaller>();
	
	private interface LazyCaller{
		public void call();
	}

	static void init(){
		for(LazyCaller caller : initCallers){
			caller.call();
		}
	}
	
	public static void setupDataSource(String tenantId, String accountId, String routeKeys, DBType dbType, String ip, int port, String db, String user, String pwd, Properties dataSourceProperties, int loadFactor, boolean readOnly) {
		// Forwards with a null schema.
		setupDataSource(tenantId, accountId, routeKeys, dbType, ip, port, db, null, user, pwd, dataSourceProperties, loadFactor, readOnly);
	}
	
	/**
	 * The lock serializes concurrent adds to the unsynchronized ArrayList.
	 */
	public synchronized static void setupDataSource(final String tenantId, final String accountId, final String routeKeys, final DBType dbType, final String ip, final int port, final String db, final String schema, final String user, final String pwd, final Properties dataSourceProperties, final int loadFactor, final boolean readOnly){
		initCallers.add(new LazyCaller(){
			public void call() {
				DataSourceInfo.setupDataSource(tenantId, accountId, routeKeys, dbType, ip, port, db, schema, user, pwd, dataSourceProperties, loadFactor, readOnly);
			}
		});
	}
}
