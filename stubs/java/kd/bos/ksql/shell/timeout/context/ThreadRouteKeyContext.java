// Stand-in for the platform's KSQL route-key context: the route key of the statement running on
// this thread, kept for the scope of a try-with-resources block.
package kd.bos.ksql.shell.timeout.context;

public final class ThreadRouteKeyContext implements AutoCloseable {

    private static final ThreadLocal<ThreadRouteKeyContext> CURRENT = new ThreadLocal<>();

    private final String routeKey;
    private final ThreadRouteKeyContext parent;

    private ThreadRouteKeyContext(String routeKey) {
        this.routeKey = routeKey;
        this.parent = CURRENT.get();
    }

    public static ThreadRouteKeyContext create(String routeKey) {
        ThreadRouteKeyContext context = new ThreadRouteKeyContext(routeKey);
        CURRENT.set(context);
        return context;
    }

    @Override
    public void close() {
        if (parent == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(parent);
        }
    }
}
