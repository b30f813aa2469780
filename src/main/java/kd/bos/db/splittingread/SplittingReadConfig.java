package kd.bos.db.splittingread;

import kd.bos.util.ConfigurationUtil;

/**
 * Switches of read splitting: db.splittingread.enable (reads of a read context may go to a
 * read-only instance), db.splittingread.auto (an auto read-write context reads from a read-only
 * instance until it writes) and db.splittingread.maxDelaySeconds (the largest replication delay a
 * read-only instance may have and still be read).
 */
public class SplittingReadConfig {

    private static volatile boolean splittingReadEnable;
    private static volatile boolean splittingAutoReadWrite;
    private static volatile int maxDelaySeconds;

    static {
        ConfigurationUtil.observeBoolean("db.splittingread.enable", true, v -> splittingReadEnable = v);
        ConfigurationUtil.observeBoolean("db.splittingread.auto", true, v -> splittingAutoReadWrite = v);
        ConfigurationUtil.observeInteger("db.splittingread.maxDelaySeconds", 5, v -> maxDelaySeconds = v);
    }

    public static boolean isSplittingReadEnable() {
        return splittingReadEnable;
    }

    public static boolean isSplittingAutoReadWrite() {
        return splittingAutoReadWrite;
    }

    public static long getMaxDelayMillis() {
        return maxDelaySeconds * 1000L;
    }
}
