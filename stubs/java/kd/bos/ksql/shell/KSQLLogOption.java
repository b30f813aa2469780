// Stand-in for the platform's KSQL log option: a per-thread scope that turns the KSQL driver's
// error log off (see kd.bos.ksql.jdbc.KSQLStatements); close() restores the previous scope.
package kd.bos.ksql.shell;

public final class KSQLLogOption implements AutoCloseable {

    private static final ThreadLocal<KSQLLogOption> CURRENT = new ThreadLocal<>();

    private final boolean logError;
    private final KSQLLogOption parent;

    private KSQLLogOption(boolean logError) {
        this.logError = logError;
        this.parent = CURRENT.get();
    }

    public static KSQLLogOption create(boolean logError) {
        KSQLLogOption option = new KSQLLogOption(logError);
        CURRENT.set(option);
        return option;
    }

    /**
     * True unless the innermost open scope on this thread says otherwise.
     */
    public static boolean isLogError() {
        KSQLLogOption option = CURRENT.get();
        return option == null || option.logError;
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
