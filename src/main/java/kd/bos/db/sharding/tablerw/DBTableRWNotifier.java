/*
 * Broadcasts table read/write restrictions and confirms that each instance applied them.
 * doFireLimitTableRW encodes and publishes the change under a lock and returns the value. Each
 * receiver runs its callback, then stores the value in the distributed cache under a per-instance
 * key for two days. confirmNotifierTableRW takes that value and polls the cache for every cluster
 * node, reporting which have acknowledged and which have not.
 */
package kd.bos.db.sharding.tablerw;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;

public class DBTableRWNotifier extends ZKWatchValueNotifier{
	private static final String XDB_SHARDING_TABLE_RW_WATCHER = "xdb.sharding.table.rw.watcher";
    private static final String FIRE_TABLE_RW_LOCK_KEY = "/xdbsharding/fire_table_rw";
    public static final String TABLE_RW_LOCK_CACHE_KEY = "xdb_table_rw";

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    
    public static void registTableRWListener(DBTableRWListener l) {
      ConfigurationChangeListener listener = new ConfigurationChangeListener() {
          @Override
          public void onChange(Object key, Object newValue) {
            try {
              DBTableRWInfo ti = DBTableRWListener.fromKey((String)newValue);
              l.onReceiveChangeTableRW(ti);
              // Tenant and account come from the decoded value, i.e. the sender's context, so the
              // key matches what the sender polls; the acknowledgement is written only after the
              // callback succeeds.
              String cacheKey = getObserveCachkey(ti.getTenantId(), ti.getAccountId(), Instance.getInstanceId(), ti.getTableName());
              cache.put(cacheKey, (String)newValue, 2, TimeUnit.DAYS);
            } catch (Throwable e) {
              throw ExceptionUtil.wrap(e);
            }
          }
        };
        observeChange(XDB_SHARDING_TABLE_RW_WATCHER, listener);
    }
    
    public static String doFireLimitTableRW(String tableNames, boolean r, boolean w, String type) {
      String value = DBTableRWListener.currentKey(tableNames, r, w, type);
      log.info("doFireLimitTableRW " + tableNames + " " + value);
      fireLimit(FIRE_TABLE_RW_LOCK_KEY, XDB_SHARDING_TABLE_RW_WATCHER, value);
      // Returned so the caller can pass it to confirmNotifierTableRW.
      return value;
    }
    
    public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entitynumber,String tableName,String value) {
    	Set<String> allNodes = getAllNodes();//服务器集群的所有节点
    	// Dev mode skips polling and reports every node as confirmed.
    	if (XDBConfig.get().isDevMode()){
    	    return new ZKWatichConfirmNotifier(true, allNodes, new HashSet<String>());
        }
     	return confirmNotify(entitynumber, tableName, value, allNodes);
    }
    
    private static ZKWatichConfirmNotifier confirmNotify(String entitynumber,String tableName,String value,Set<String> otherNodes){
        boolean confirmAll = true;
        Set<String> hasNotifier = new HashSet<>();
        Set<String> tobeNotifier=new HashSet<>();
        RequestContextInfo rc = RequestContextInfo.get();
        // Up to three rounds, each rechecking only nodes still pending. E.g. nodes A, B, C: round
        // 1 A acknowledged, pending {B,C}; round 2 B, pending {C}; if C never answers, the result
        // is false with pending {C}.
        for (int i = 0; i < RETRY_COUNT; i++) {
            confirmAll = true;
            tobeNotifier = new HashSet<>();
            for (String item : otherNodes) {
                String cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item,tableName);
                String cacheValue = cache.get(cacheKey);
                // A node counts as acknowledged if the value sits under either the table-name key
                // or the entity-number key.
                if (value.equals(cacheValue)) {
                    hasNotifier.add(item);
                } else {
                    cacheKey = getObserveCachkey(rc.getTenantId(), rc.getAccountId(), item,entitynumber);
                    cacheValue = cache.get(cacheKey);
                    if (value.equals(cacheValue)) {
                        hasNotifier.add(item);
                    }else{
                        tobeNotifier.add(item);
                        confirmAll = false;
                    }
                }
                // When the table key missed, this logs the entity key and its value.
                log.info("confirmNotify,cacheKey: " + cacheKey + ", cacheValue: " + cacheValue);
            }
            if (confirmAll) break;
            otherNodes = tobeNotifier; //进行下一次尝试
            try {
                // A failed round sleeps one second even when it is the last, so an unconfirmed
                // call takes about three seconds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return new ZKWatichConfirmNotifier(confirmAll,hasNotifier,tobeNotifier);
    }
    
    /**
     * Only the table name is lower-cased, so its case may differ between sender and receiver, e.g.
     * ("t1","a1","i9","T_Order") gives "t1#a1#xdb_table_rw#i9#t_order".
     */
    public static String getObserveCachkey(String tenantId, String accountId, String instanceId, String tableName) {
        return new StringBuilder().append(tenantId).append("#").append(accountId).append("#").append(TABLE_RW_LOCK_CACHE_KEY).append("#").append(instanceId)
                .append("#").append(tableName.toLowerCase()).toString();
    }
}
