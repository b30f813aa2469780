// Stand-in for the platform's discard hook, called when a pool could not be closed: it logs the discard.
package kd.bos.util;

import org.slf4j.LoggerFactory;

public class DisCardUtil {

    public static void discard() {
        LoggerFactory.getLogger(DisCardUtil.class).warn("A data source that failed to close was discarded.");
    }
}
