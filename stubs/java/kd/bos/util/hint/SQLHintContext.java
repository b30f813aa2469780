// Stand-in for the platform's SQL hint scope: a hint text held on the thread until closed.
package kd.bos.util.hint;

public class SQLHintContext implements AutoCloseable {

    private static final ThreadLocal<SQLHintContext> th = new ThreadLocal<>();

    private final String hint;
    private final SQLHintContext parent;

    private SQLHintContext(String hint) {
        this.hint = hint;
        this.parent = th.get();
        th.set(this);
    }

    public static SQLHintContext createDBReadOnlyHint() {
        return new SQLHintContext("/*readonly*/");
    }

    /**
     * The hints open on this thread, outermost first.
     */
    static String getHints() {
        StringBuilder sb = new StringBuilder();
        for (SQLHintContext c = th.get(); c != null; c = c.parent) {
            sb.insert(0, c.hint);
        }
        return sb.toString();
    }

    @Override
    public void close() {
        th.set(parent);
    }
}
