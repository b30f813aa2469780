// Stand-in for the platform's sharding engine module (XDB): its thread helper.
package kd.bos.xdb.util;

import kd.bos.db.RequestContextInfo;

public final class Threads {

    private Threads() {
    }

    /**
     * The runnable runs in the request context of the thread that wrapped it.
     */
    public static Runnable wrapRunnable(Runnable r) {
        RequestContextInfo rc = RequestContextInfo.get();
        return () -> {
            if (rc == null) {
                r.run();
                return;
            }
            try (RequestContextInfo ignored = rc.setupThreadRequestContext()) {
                r.run();
            }
        };
    }
}
