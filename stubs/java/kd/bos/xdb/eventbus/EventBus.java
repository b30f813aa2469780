// Stand-in for the platform's sharding engine module (XDB): its in-process event bus. It keeps the
// subscribers of each channel and the channels started.
package kd.bos.xdb.eventbus;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private static final Map<String, List<Consumer<?>>> subscribers = new ConcurrentHashMap<>();
    private static final Set<String> started = ConcurrentHashMap.newKeySet();

    private EventBus() {
    }

    public static <E> void subscribe(String channel, Class<E> eventType, Consumer<E> handler) {
        subscribers.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public static void startService(String channel) {
        started.add(channel);
    }
}
