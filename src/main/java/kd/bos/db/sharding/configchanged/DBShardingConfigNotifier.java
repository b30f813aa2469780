/*
 * Broadcasts a request to reload the sharding configuration of one entity across the cluster. The
 * sender encodes the entity with DBShardingConfigListener.currentKey and publishes it under a
 * fixed watcher key, serialised by a fixed lock key. Each registered listener decodes the received
 * value with fromKey and passes the resulting DBShardingConfigInfo to its callback.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBShardingConfigNotifier extends ZKWatchValueNotifier{
	private static final String XDB_SHARDING_ENTITY_CONFIG_WATCHER = "xdb.sharding.entity.config.watcher";
    private static final String FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY = "/xdbsharding/fire_reload_entity_config";
    
    public static void registReloadShardingConfigListener(DBShardingConfigListener l) {
		ConfigurationChangeListener listener = new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					DBShardingConfigInfo si = DBShardingConfigListener.fromKey((String)newValue);
					l.onReceiveReloadShardingConfig(si);
				} catch (Throwable e) {
					// Decoding or callback failures are rethrown wrapped.
					throw ExceptionUtil.wrap(e);
				}
			}

		};
		observeChange(XDB_SHARDING_ENTITY_CONFIG_WATCHER, listener);
    }
    
    public static void fireReloadShardingConfig(String entityName) {
    	String value = DBShardingConfigListener.currentKey(entityName);
    	log.info("fireReloadShardingConfig " + entityName + " " + value);
    	// Every entity shares one watcher key, so each publish overwrites the previous value.
    	fireLimit(FIRE_RELOAD_ENTITY_CONFIG_LOCK_KEY, XDB_SHARDING_ENTITY_CONFIG_WATCHER, value);
    }
}
