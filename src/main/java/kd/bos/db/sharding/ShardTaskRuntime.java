package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;

/**
 * Pause flags of sharding tasks for one tenant/account, set here and carried to the other nodes
 * the same way as the table read/write limits.
 */
public class ShardTaskRuntime extends ZKWatchValueNotifier {
    private static final String XDB_SHARDING_TASK_PAUSED_WATCHER = "xdb.sharding.task.paused.watcher";
    private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/xdbsharding/fire_task_paused";
    private static final Map<String, ShardTaskRuntime> instanceMap = new ConcurrentHashMap<>();

    private final Set<String> pausedTasks = ConcurrentHashMap.newKeySet();

    static {
        // value: tenant#account#task#paused#longId
        observeChange(XDB_SHARDING_TASK_PAUSED_WATCHER, (key, newValue) -> {
            String[] segs = ((String) newValue).split("#");
            instanceMap.computeIfAbsent(segs[0] + "#" + segs[1], k -> new ShardTaskRuntime())
                    .setPaused(Boolean.parseBoolean(segs[3]), segs[2]);
        });
    }

    public static ShardTaskRuntime get() {
        RequestContextInfo rci = RequestContextInfo.get();
        return instanceMap.computeIfAbsent(rci.getTenantId() + "#" + rci.getAccountId(), k -> new ShardTaskRuntime());
    }

    public void fireLimitTaskPaused(boolean paused, String taskKey) {
        setPaused(paused, taskKey);
        RequestContextInfo rci = RequestContextInfo.get();
        String value = rci.getTenantId() + "#" + rci.getAccountId() + "#" + taskKey + "#" + paused + "#" + DB.genGlobalLongId();
        log.info("fireLimitTaskPaused " + value);
        fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, XDB_SHARDING_TASK_PAUSED_WATCHER, value);
    }

    public boolean isTaskPaused(String taskKey) {
        return pausedTasks.contains(taskKey);
    }

    private void setPaused(boolean paused, String taskKey) {
        if (paused) {
            pausedTasks.add(taskKey);
        } else {
            pausedTasks.remove(taskKey);
        }
    }
}
