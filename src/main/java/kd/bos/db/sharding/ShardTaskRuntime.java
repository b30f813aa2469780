package kd.bos.db.sharding;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

/**
 * Carries the pause flags of sharding tasks to the other nodes, the same way as the table
 * read/write limits.
 */
public class ShardTaskRuntime extends ZKWatchValueNotifier {
    private static final String XDB_SHARDING_TASK_PAUSED_WATCHER = "xdb.sharding.task.paused.watcher";
    private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/xdbsharding/fire_task_paused";
    /**
     * One shared instance, reached through get.
     */
    private static final ShardTaskRuntime INSTANCE = new ShardTaskRuntime();

    public static ShardTaskRuntime get() {
        return INSTANCE;
    }

    /**
     * Fires tenant#account#task#paused#longId; the global long id makes every fire a new value.
     */
    public void fireLimitTaskPaused(boolean paused, String taskKey) {
        RequestContextInfo rci = RequestContextInfo.get();
        // Gives for example t1#a1#task#true#123. The long id changes every time, so repeated fires
        // of the same flag still differ.
        String value = rci.getTenantId() + "#" + rci.getAccountId() + "#" + taskKey + "#" + paused + "#" + DB.genGlobalLongId();
        log.info("fireLimitTaskPaused " + value);
        fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, XDB_SHARDING_TASK_PAUSED_WATCHER, value);
    }
}
