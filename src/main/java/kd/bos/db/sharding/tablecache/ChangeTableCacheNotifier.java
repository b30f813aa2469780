/*
 * Broadcasts that a table should be added to the table cache on each instance. The table name is
 * encoded by ChangeTableCacheListener.currentKey and published under one watcher key with one lock
 * key. Receivers decode the value with fromKey and hand the ChangeTableCacheInfo to the registered
 * callback.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class ChangeTableCacheNotifier extends ZKWatchValueNotifier{
	private static final String XDB_SHARDING_TABLE_CACHE_WATCHER = "xdb.sharding.tablecache.watcher";
    private static final String FIRE_CHANGE_TABLE_CACHE_LOCK_KEY = "/xdbsharding/fire_change_table_cache";
    
    public static void registChangeTableCacheListener(ChangeTableCacheListener l) {
		ConfigurationChangeListener listener = new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					ChangeTableCacheInfo si = ChangeTableCacheListener.fromKey((String)newValue);
					l.onReceiveChangeTableCache(si);
				} catch (Throwable e) {
					// Decoding or callback failures are rethrown wrapped.
					throw ExceptionUtil.wrap(e);
				}
			}

		};
		observeChange(XDB_SHARDING_TABLE_CACHE_WATCHER, listener);
    }
    
    public static void fireAddTable2Cache(String tableName) {
    	String value = ChangeTableCacheListener.currentKey(tableName);
    	log.info("fireAddTable2Cache " + tableName + " " + value);
    	// All tables share the same watcher key, so each publish replaces the last value.
    	fireLimit(FIRE_CHANGE_TABLE_CACHE_LOCK_KEY, XDB_SHARDING_TABLE_CACHE_WATCHER, value);
    }
}
