/*
 * Keeps a per-thread chain of options that say whether SQL errors get logged. create makes the new
 * option current and remembers the one it replaces. close restores that remembered option, so
 * callers nest options with try-with-resources and close them in reverse order.
 */
package kd.bos.db;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class DBLogOption implements AutoCloseable {
    private static final ThreadLocal<DBLogOption> KSQL_LOG_OPTION_THREAD_LOCAL = new ThreadLocal<>();

    private final boolean sqlLogError;
    private final DBLogOption parent;

    DBLogOption(boolean sqlLogError) {
        this.sqlLogError = sqlLogError;
        // The parent is captured when the option is built, and this is what close later restores.
        this.parent = KSQL_LOG_OPTION_THREAD_LOCAL.get();
    }

    private void setCurrent() {
        KSQL_LOG_OPTION_THREAD_LOCAL.set(this);
    }

    public static DBLogOption create(boolean sqlLogError) {
        DBLogOption current = new DBLogOption(sqlLogError);
        current.setCurrent();
        return current;
    }

    public boolean isSqlLogError() {
        return sqlLogError;
    }

    public static DBLogOption getOption() {
        return KSQL_LOG_OPTION_THREAD_LOCAL.get();
    }

    @Override
    public void close() {
        // Restores the parent that was current when this option was created, whatever is current
        // now; with no parent, the thread is left with no option.
        KSQL_LOG_OPTION_THREAD_LOCAL.remove();
        if (parent != null) {
            parent.setCurrent();
        }
    }
}
