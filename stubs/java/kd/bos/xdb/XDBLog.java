// Stand-in for the platform's sharding engine module (XDB): its SQL log hook.
package kd.bos.xdb;

import kd.bos.db.SqlLogger;

public final class XDBLog {
    private static volatile SqlLogger sqlLogger;

    private XDBLog() {
    }

    public static void setSqlLogger(SqlLogger logger) {
        sqlLogger = logger;
    }
}
