// Stand-in for the platform's per-thread value carrier: a thread-local map.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return VALUES.get().get(key);
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }
}
