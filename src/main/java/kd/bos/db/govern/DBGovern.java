/*
 * Cannot be instantiated; each entry call runs DBLimiter's init, count check and end in that
 * order, once per statement.
 */
package kd.bos.db.govern;

import kd.bos.db.DBLimiter;

/**
 * The hook DB calls as each statement starts: it counts the access for DBLimiter, which stops the
 * thread past db.limit.maxCount when db.limit.enable is on and warns past its warning threshold.
 */
public final class DBGovern {

    private DBGovern() {
    }

    public static void entry() {
        DBLimiter.init();
        DBLimiter.checkCount();
        DBLimiter.end();
    }
}
