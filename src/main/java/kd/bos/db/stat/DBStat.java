package kd.bos.db.stat;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SQL the thread runs between start and close.
 */
public final class DBStat implements AutoCloseable {

    private static final ThreadLocal<DBStat> current = new ThreadLocal<>();

    private final List<String> sqlList = new ArrayList<>();

    private DBStat() {
    }

    public static DBStat start() {
        DBStat stat = new DBStat();
        current.set(stat);
        return stat;
    }

    /**
     * The thread's collector, null when none was started.
     */
    public static DBStat get() {
        return current.get();
    }

    public List<String> getSQLList() {
        return sqlList;
    }

    @Override
    public void close() {
        if (current.get() == this) {
            current.remove();
        }
    }
}
