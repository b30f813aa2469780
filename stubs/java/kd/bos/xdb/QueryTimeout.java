// Stand-in for the platform's sharding engine module (XDB): a statement timeout bound to the
// thread until close; statements run on the thread meanwhile use it.
package kd.bos.xdb;

public final class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<QueryTimeout> th = new ThreadLocal<>();

    private final QueryTimeout parent;
    private final int seconds;

    private QueryTimeout(int seconds) {
        this.seconds = seconds;
        this.parent = th.get();
        th.set(this);
    }

    public static QueryTimeout create(int seconds) {
        return new QueryTimeout(seconds);
    }

    /**
     * The seconds of the timeout bound to this thread, or null when there is none.
     */
    public static Integer getCurrentSeconds() {
        QueryTimeout t = th.get();
        return t == null ? null : t.seconds;
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
