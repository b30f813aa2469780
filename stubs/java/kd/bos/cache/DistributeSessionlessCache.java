// Stand-in for the platform's distributed cache: an in-process map whose entries expire after
// the time given to put.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public String get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() >= e.expireAt) {
            map.remove(key, e);
            return null;
        }
        return e.value;
    }

    public void put(String key, String value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, String value, long timeout, TimeUnit unit) {
        map.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public void remove(String key) {
        map.remove(key);
    }

    private static final class Entry {
        private final String value;
        private final long expireAt;

        private Entry(String value, long expireAt) {
            this.value = value;
            this.expireAt = expireAt;
        }
    }
}
