/*
 * Only the private constructor could build an instance, and nothing here calls it, so callers of
 * get() must handle null.
 */
package kd.bos.db.stat;

import java.util.ArrayList;
import java.util.List;

/**
 * The collector of the SQL a thread runs, as BaseDB asks for it. Nothing in this library starts
 * one, so get() gives null and BaseDB collects nothing.
 */
public final class DBStat {

    private final List<String> sqlList = new ArrayList<>();

    private DBStat() {
    }

    public static DBStat get() {
        return null;
    }

    public List<String> getSQLList() {
        return sqlList;
    }
}
