// Stand-in for the platform's sharding engine module (XDB): its SQL log hook. The stand-in runs
// only the SQL it is given, which the library logs itself, so the logger is not kept.
package kd.bos.xdb;

import kd.bos.db.SqlLogger;

public final class XDBLog {

    private XDBLog() {
    }

    public static void setSqlLogger(SqlLogger logger) {
    }
}
