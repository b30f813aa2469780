// Stand-in for the platform's thread-local factory: plain JDK thread locals.
package kd.bos.util;

import java.util.function.Supplier;

public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
