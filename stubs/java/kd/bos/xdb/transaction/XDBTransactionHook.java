// Stand-in for the platform's sharding engine module (XDB): the hook through which it learns the
// id of the thread's root transaction (-1 when there is none).
package kd.bos.xdb.transaction;

import java.util.function.LongSupplier;

public final class XDBTransactionHook {
    private static volatile LongSupplier rootTransactionId;

    private XDBTransactionHook() {
    }

    public static boolean isInited() {
        return rootTransactionId != null;
    }

    public static void init(LongSupplier rootTransactionId) {
        XDBTransactionHook.rootTransactionId = rootTransactionId;
    }
}
