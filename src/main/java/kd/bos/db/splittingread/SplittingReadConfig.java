/*
 * Keeps the two read-splitting switches in static flags that the configuration observer updates.
 */
package kd.bos.db.splittingread;

import kd.bos.util.ConfigurationUtil;

/**
 * Switches of read splitting: db.splittingread.enable (reads of a read context may go to a
 * read-only instance) and db.splittingread.auto (an auto read-write context reads from a read-only
 * instance until it writes).
 */
public class SplittingReadConfig {

    /**
     * Volatile, so an update from the observer thread is seen by every reading thread.
     */
    private static volatile boolean splittingReadEnable;
    private static volatile boolean splittingAutoReadWrite;

    static {
        // Both switches default to on.
        ConfigurationUtil.observeBoolean("db.splittingread.enable", true, v -> splittingReadEnable = v);
        ConfigurationUtil.observeBoolean("db.splittingread.auto", true, v -> splittingAutoReadWrite = v);
    }

    public static boolean isSplittingReadEnable() {
        return splittingReadEnable;
    }

    public static boolean isSplittingAutoReadWrite() {
        return splittingAutoReadWrite;
    }
}
