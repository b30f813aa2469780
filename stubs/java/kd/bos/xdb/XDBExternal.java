// Stand-in for the platform's sharding engine module (XDB): what the engine asks of the platform
// (transactions, statements on a route) while it maintains its own tables.
package kd.bos.xdb;

import java.sql.ResultSet;
import java.util.function.Consumer;

import kd.bos.xdb.util.Closeable;

public abstract class XDBExternal implements Closeable {

    public abstract void markRollback();

    protected abstract void doRequiresNew(String tag);

    protected abstract void doNotSupported(String tag);

    protected abstract void addCloseableListener(Closeable c);

    protected abstract boolean doExecute(String dbRoute, String sql, Object[] params);

    protected abstract void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer);

    public abstract boolean isUseTheSameDatabase(String... dbRoutes);
}
