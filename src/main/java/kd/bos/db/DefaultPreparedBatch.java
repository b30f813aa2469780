/*
 * Wraps one statement and connection handed over by DBImpl.prepareBatch. addBatch binds each row
 * and keeps a copy for error messages and cost logs. executeBatch runs the rows collected since
 * the last run and then forgets them. close releases the statement and the connection. If any call
 * failed, the connection is closed with rollback set.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.tx.DelegateConnection;
import kd.bos.exception.KDExceptionKit;

/**
 * PreparedBatch over a statement that DBImpl prepared; errors and SQL output go the way of the
 * other statements of DBImpl.
 */
final class DefaultPreparedBatch implements PreparedBatch {
    private final DBImpl db;
    private final DBRoute dbRoute;
    private final DelegateConnection con;
    private final PreparedStatement ps;
    private final String sql;
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Once set it stays set, so a failure in any earlier call makes close roll back.
     */
    private boolean failed;

    DefaultPreparedBatch(DBImpl db, DBRoute dbRoute, DelegateConnection con, PreparedStatement ps, String sql) {
        this.db = db;
        this.dbRoute = dbRoute;
        this.con = con;
        this.ps = ps;
        this.sql = sql;
    }

    @Override
    public void addBatch(Object... params) {
        try {
            DBImpl.setParams(ps, params);
            ps.addBatch();
            // Rows are kept only to report them; the statement already holds the bound batch.
            rows.add(params);
        } catch (Throwable e) {
            failed = true;
            throw KDExceptionKit.wrapRuntimeException(db.rethrow(con, e, sql, params));
        }
    }

    @Override
    public int[] executeBatch() {
        long ts = System.currentTimeMillis();
        try {
            if (BaseDB.sqlLogger != null) {
                BaseDB.sqlLogger.logSQL(sql, new Object[0]);
            }
            return ps.executeBatch();
        } catch (Throwable e) {
            failed = true;
            throw KDExceptionKit.wrapRuntimeException(db.rethrow(con, e, sql, rows.toArray()));
        } finally {
            if (db.isSqlOut()) {
                db.logSQLCost(dbRoute, con, sql, rows, ts);
            }
            // Cleared in finally, even after a failure, so the next run reports only its own rows.
            rows.clear();
        }
    }

    @Override
    public void close() {
        db.close(ps);
        // failed is passed as the rollback flag of the connection.
        db.close(con, failed);
    }
}
