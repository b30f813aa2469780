// Stand-in for the platform's sharding engine module (XDB): the endpoint through which a node
// receives watched values when ZooKeeper is not used. Listeners of a key get every value received.
package kd.bos.xdb.endpoint;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

public final class EndPointValueChangeService {
    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    private EndPointValueChangeService() {
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void receiveValueChange(String key, String value) {
        for (ConfigurationChangeListener l : listeners.getOrDefault(key, List.of())) {
            l.onChange(key, value);
        }
    }
}
