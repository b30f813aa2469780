// Stand-in for the platform's KSQL route-key context: the route key of the statement running on
// this thread, for the scope of a try-with-resources block. Nothing in the KSQL driver stand-in
// reads it, so it is not kept.
package kd.bos.ksql.shell.timeout.context;

public final class ThreadRouteKeyContext implements AutoCloseable {

    private static final ThreadRouteKeyContext NONE = new ThreadRouteKeyContext();

    private ThreadRouteKeyContext() {
    }

    public static ThreadRouteKeyContext create(String routeKey) {
        return NONE;
    }

    @Override
    public void close() {
    }
}
