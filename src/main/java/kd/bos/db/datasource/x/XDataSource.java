/*
 * Delegates every DataSource call to one wrapped pool, so callers see any pool library through a
 * single type; each subclass keeps its own typed reference to the same pool to close it.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A connection pool of one route's database: hands out the pool's connections and closes the
 * pool when the data source is replaced or removed.
 */
public abstract class XDataSource implements DataSource, AutoCloseable {

    /**
     * The same object each subclass passes to super and closes; it is not replaced after
     * construction.
     */
    private final DataSource pool;

    XDataSource(DataSource pool) {
        this.pool = pool;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return pool.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return pool.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The wrapped pool itself is returned when it has the asked type, e.g.
        // unwrap(HikariDataSource.class) on an XHikariDataSource; otherwise the pool's own unwrap
        // decides, which may throw SQLException.
        return iface.isInstance(pool) ? iface.cast(pool) : pool.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Mirrors unwrap: true when the pool has the type or the pool wraps something that has it.
        return iface.isInstance(pool) || pool.isWrapperFor(iface);
    }

    /**
     * Closes the pool and its connections.
     */
    @Override
    public abstract void close() throws SQLException;
}
