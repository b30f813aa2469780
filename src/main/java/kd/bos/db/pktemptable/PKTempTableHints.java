/*
 * The hint lives in a ThreadLocal, so only the thread that set it sees it, and it stays on that
 * thread, pooled threads included, until set(null) removes it.
 */
package kd.bos.db.pktemptable;

/**
 * Holds the PKTempTableHint of the current thread.
 */
public final class PKTempTableHints {

    private static final ThreadLocal<PKTempTableHint> HINT = new ThreadLocal<>();

    private PKTempTableHints() {
    }

    /**
     * @return the current thread's hint, or null
     */
    public static PKTempTableHint get() {
        return HINT.get();
    }

    /**
     * Sets the current thread's hint; null removes it.
     */
    public static void set(PKTempTableHint hint) {
        if (hint == null) {
            HINT.remove();
        } else {
            HINT.set(hint);
        }
    }
}
