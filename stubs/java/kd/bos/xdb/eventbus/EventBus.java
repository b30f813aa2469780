// Stand-in for the platform's sharding engine module (XDB): its event bus. The stand-in moves no
// data and so publishes no event; subscribers are not kept.
package kd.bos.xdb.eventbus;

import java.util.function.Consumer;

public final class EventBus {

    private EventBus() {
    }

    public static <E> void subscribe(String channel, Class<E> eventType, Consumer<E> handler) {
    }

    public static void startService(String channel) {
    }
}
