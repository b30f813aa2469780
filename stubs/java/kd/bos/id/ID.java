// Stand-in for the platform's id service: unique increasing ids made in-process. A long id holds
// the milliseconds since EPOCH above SEQ_BITS bits of sequence; the string form is its base 36.
package kd.bos.id;

import java.util.Date;

public class ID {

    private static final long EPOCH = 1577836800000L;
    private static final int SEQ_BITS = 22;
    private static long last;

    public static synchronized long genLongId() {
        last = Math.max(last + 1, (System.currentTimeMillis() - EPOCH) << SEQ_BITS);
        return last;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return longTo36Radix(genLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36);
    }

    public static Date getCreateTime(long id) {
        return new Date((id >>> SEQ_BITS) + EPOCH);
    }

    public static Date getCreateTime(String id) {
        return getCreateTime(Long.parseLong(id, 36));
    }
}
