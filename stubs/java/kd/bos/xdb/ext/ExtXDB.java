// Stand-in for the platform's sharding engine module (XDB): runs statements for XDBImpl. It
// shards nothing: each SQL runs as given on the context's connection, with the thread's
// QueryTimeout (else XDBConfig's query timeout) and XDBConfig's fetch size.
package kd.bos.xdb.ext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;

public final class ExtXDB {

    private ExtXDB() {
    }

    private static PreparedStatement prepare(ExtContext ctx, String sql) throws SQLException {
        PreparedStatement ps = ctx.register(ctx.getConnection().prepareStatement(sql));
        Integer seconds = QueryTimeout.getCurrentSeconds();
        ps.setQueryTimeout(seconds != null ? seconds : XDBConfig.get().getQueryTimeoutSeconds());
        return ps;
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * The result set stays open until the context's statements are closed.
     */
    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(ctx, sql);
        if (XDBConfig.get().getQueryFetchSize() > 0) {
            ps.setFetchSize(XDBConfig.get().getQueryFetchSize());
        }
        setParams(ps, params);
        return ps.executeQuery();
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(ctx, sql);
        setParams(ps, params);
        return ps.executeUpdate();
    }

    /**
     * Runs the SQL once without parameters; the one count is -1 when it gave a result set.
     */
    public static int[] executeBatch(ExtContext ctx, String sql) throws SQLException {
        PreparedStatement ps = prepare(ctx, sql);
        ps.execute();
        return new int[]{ps.getUpdateCount()};
    }

    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        PreparedStatement ps = prepare(ctx, sql);
        for (Object[] params : paramsList) {
            setParams(ps, params);
            ps.addBatch();
        }
        return ps.executeBatch();
    }

    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        return callable.call();
    }

    /**
     * The one statement that answers the SQL: the SQL itself on the context's route.
     */
    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object[] params) {
        return Collections.singletonList(new SQLInfo(ctx.getRouteKey(), sql, params, null));
    }

    public static QueryTimeout timeout(int seconds) {
        return QueryTimeout.create(seconds);
    }
}
