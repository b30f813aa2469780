/*
 * Encodes a table cache change with the sending instance's id, and decodes it for listeners.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface ChangeTableCacheListener {
    void onReceiveChangeTableCache(ChangeTableCacheInfo ci) throws Throwable;

    /**
     * tenant#account#instance#table#longId; the global long id makes every fire a new value.
     */
    static String currentKey(String tableName) {
        RequestContextInfo rci = RequestContextInfo.get();
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + Instance.getInstanceId() + "#" + tableName
                + "#" + DB.genGlobalLongId();
    }

    static ChangeTableCacheInfo fromKey(String key) {
        String[] segs = key.split("#");
        // Takes the first four segments and drops the id; t1#a1#n1#t_x#7 gives instance n1 and
        // table t_x.
        return new ChangeTableCacheInfo(segs[0], segs[1], segs[2], segs[3]);
    }
}
