/*
 * Encodes a sharding config change as a tenant#account#entity#id string and decodes it for
 * listeners that reload the config.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

public interface DBShardingConfigListener {
    void onReceiveReloadShardingConfig(DBShardingConfigInfo si) throws Throwable;

    /**
     * tenant#account#entity#longId; the global long id makes every fire a new value.
     */
    static String currentKey(String entityName) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + entityName + "#" + DB.genGlobalLongId();
    }

    /**
     * The trailing id is dropped; t1#a1#bill#99 gives tenant t1, account a1 and entity bill.
     */
    static DBShardingConfigInfo fromKey(String key) {
        String[] segs = key.split("#");
        return new DBShardingConfigInfo(segs[0], segs[1], segs[2]);
    }
}
