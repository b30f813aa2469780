/*
 * Wraps one pooled JDBC connection so that how it ends depends on whether it belongs to a
 * transaction. A handle-owned wrapper ignores close, commit and auto-commit changes and only flags
 * the root for rollback. A free wrapper rolls back when asked and goes back to the pool once. TX
 * builds wrappers in open, and TXHandle ends transactional ones through txCommit, txRollback and
 * release. A per-thread counter shared with TX is lowered at most once per wrapper, on release.
 */
package kd.bos.db.tx;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.adaptation.DBTypeAdaptationConvertUtil;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.datasource.DBType;

/**
 * A pooled connection of a route, as a statement gets it from TX. It remembers its DBConfig, route
 * key, transaction and the SQL written on it. Outside a transaction close returns the connection
 * to its pool; inside one close leaves it to the transaction, and commit, rollback and auto-commit
 * are the transaction's (rollback or close(true) mark it for rollback).
 */
public final class DelegateConnection implements Connection {

    private static final Log log = LogFactory.getLog("DB");
    /**
     * Shared by all threads, so every wrapper gets its own id, even two that wrap the same pooled
     * connection; the id feeds id() and toString.
     */
    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();
    private final Connection con;
    private final DBConfig dbConfig;
    private final String routeKey;
    private final TXContext ctx;
    /**
     * The transaction root that owns this wrapper, or null when the connection runs outside a
     * transaction; every transactional branch below tests it.
     */
    private final TXHandle tx;
    private final String propagation;
    /**
     * The opening thread's counter from TX; release lowers this object, whichever thread calls it.
     */
    private final AtomicInteger held;
    /**
     * Stays null until the first write is recorded, so isWrited is just a null check; TX scans it
     * to find written routes.
     */
    private List<String> writed;
    /**
     * Set only by setCurrentSchema, and getSchema prefers it to asking the driver.
     */
    private String currentSchema;
    /**
     * Guards release so the pool gets the connection back only once; isClosed also reports it.
     */
    private boolean released;

    /**
     * Package-private, so only TX.open builds wrappers, after it has set auto-commit to match
     * whether tx is null.
     */
    DelegateConnection(Connection con, DBConfig dbConfig, String routeKey, TXContext ctx, TXHandle tx,
            String propagation, AtomicInteger held) {
        this.con = con;
        this.dbConfig = dbConfig;
        this.routeKey = routeKey;
        this.ctx = ctx;
        this.tx = tx;
        this.propagation = propagation;
        this.held = held;
    }

    public long id() {
        return id;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    public String getRouteKey() {
        return routeKey;
    }

    /**
     * Converts the config's database type into the xdb type that release hands to
     * ConnectionOptimizer.
     */
    public DBType getDBType() {
        return DBTypeAdaptationConvertUtil.convertTypeDBToXDB(dbConfig.getDBType());
    }

    public TXContext getCtx() {
        return ctx;
    }

    public boolean inTX() {
        return tx != null;
    }

    /**
     * How the scope that opened the connection treats transactions: required, requiresNew,
     * notSupported, or none.
     */
    public String getTXPropagation() {
        return propagation;
    }

    /**
     * Answers from the config of the data source the connection came from, not from the driver's
     * isReadOnly.
     */
    public boolean currentIsUseForReadOnly() {
        return dbConfig.isReadOnly();
    }

    /**
     * The list is created on the first write, with room for two entries, so connections that never
     * write allocate nothing.
     */
    public void addWrited(String sql) {
        if (writed == null) {
            writed = new ArrayList<>(2);
        }
        writed.add(sql);
    }

    boolean isWrited() {
        return writed != null;
    }

    /**
     * The connection URL without its parameters.
     */
    public String getSimpleURL() throws SQLException {
        // Example: a URL of the form base?k=v gives base; a URL without '?', or a null URL, comes
        // back unchanged.
        String url = con.getMetaData().getURL();
        int p = url == null ? -1 : url.indexOf('?');
        return p == -1 ? url : url.substring(0, p);
    }

    public void setCurrentSchema(String schema) {
        this.currentSchema = schema;
    }

    /**
     * Sets auto-commit on the pooled connection itself, inside a transaction too.
     */
    public void __setAutoCommit(boolean autoCommit) throws SQLException {
        // Unlike setAutoCommit, this skips the tx check, so a caller inside a transaction can
        // change the mode TX.open set; the root still calls commit or rollback on close.
        con.setAutoCommit(autoCommit);
    }

    /**
     * Outside a transaction rolls back when asked and auto-commit is off, then returns the
     * connection to its pool; inside one only marks the transaction for rollback when asked.
     */
    public void close(boolean rollback) throws SQLException {
        // A transactional wrapper is never returned to the pool here; the root handle releases it
        // when it closes, so repeated closes by statements leave it open for the transaction.
        if (tx != null) {
            if (rollback) {
                tx.markRollback();
            }
            return;
        }
        // A second close of a free connection does nothing, so it is not rolled back or returned
        // twice.
        if (released) {
            return;
        }
        try {
            // Rollback is tried only with auto-commit off, for example after a caller turned it
            // off through setAutoCommit. With auto-commit on, each statement was already committed
            // when it ran.
            if (rollback && !con.getAutoCommit()) {
                con.rollback();
            }
        } finally {
            // The finally block returns the connection to the pool even when the rollback throws;
            // the rollback's exception still propagates.
            release();
        }
    }

    @Override
    public void close() throws SQLException {
        // A plain close never asks for rollback: a free connection goes back to the pool as it is,
        // and a transactional one stays open.
        close(false);
    }

    /**
     * Entry for TXHandle.close, which ends the transaction on the raw connection, because commit()
     * on this wrapper does nothing inside a transaction.
     */
    void txCommit() throws SQLException {
        con.commit();
    }

    /**
     * Goes straight to the raw connection, whereas rollback() inside a transaction only sets the
     * root's flag.
     */
    void txRollback() throws SQLException {
        con.rollback();
    }

    /**
     * Returns the connection to its pool.
     */
    void release() throws SQLException {
        // TXHandle.close also calls this for transactional wrappers, because close() never returns
        // them to the pool.
        if (released) {
            return;
        }
        // The flag is set before any work, so after a failure below the wrapper still counts as
        // released and a later call returns at once.
        released = true;
        held.decrementAndGet();
        try {
            // Leftover results are skipped before the pool gets the connection. A failure here is
            // only logged, not thrown, and the raw connection is still closed in finally.
            ConnectionOptimizer.skipMoreResults(con, getDBType());
        } catch (Exception e) {
            log.warn("DB skipMoreResults error: " + e.getMessage(), e);
        } finally {
            con.close();
        }
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Inside a transaction the request is ignored, which keeps auto-commit off until the root
        // ends the transaction; __setAutoCommit forces a change.
        if (tx == null) {
            con.setAutoCommit(autoCommit);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        // Always reads the raw connection; inside a transaction this is normally false, because
        // open turned it off, even after a setAutoCommit(true) that was ignored.
        return con.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Does nothing inside a transaction, because the root handle commits all of its
        // connections together when it closes.
        if (tx == null) {
            con.commit();
        }
    }

    @Override
    public void rollback() throws SQLException {
        if (tx == null) {
            con.rollback();
        } else {
            // Nothing is undone now; the flag makes the root roll back every connection of the
            // transaction when it closes.
            tx.markRollback();
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // A wrapper already released to the pool reports closed even though the pooled connection
        // underneath may still be open.
        return released || con.isClosed();
    }

    @Override
    public String getSchema() throws SQLException {
        // Example: after setCurrentSchema("s1") this returns s1 whatever the driver reports; with
        // no schema set, it asks the driver.
        return currentSchema != null ? currentSchema : con.getSchema();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A type this wrapper implements, such as Connection or DelegateConnection, returns the
        // wrapper itself; any other type is passed to the raw connection's unwrap.
        return iface.isInstance(this) ? (T) this : con.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || con.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        // Example: con7@r1 outside a transaction, and con7@r1(TX3(t, required)) inside one, using
        // TXHandle.toString.
        return "con" + id + "@" + routeKey + (tx != null ? "(" + tx + ")" : "");
    }

    // Plain delegation from here on.

    @Override
    public Statement createStatement() throws SQLException {
        return con.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return con.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return con.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return con.nativeSQL(sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Goes to the driver only; currentIsUseForReadOnly still answers from the DBConfig.
        con.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return con.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        con.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return con.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        con.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return con.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return con.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        con.clearWarnings();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return con.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        con.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        con.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws SQLException {
        return con.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return con.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return con.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Unlike rollback(), a savepoint rollback is applied at once, even inside a transaction,
        // and does not mark the root.
        con.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        con.releaseSavepoint(savepoint);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return con.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return con.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return con.prepareStatement(sql, columnNames);
    }

    @Override
    public Clob createClob() throws SQLException {
        return con.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return con.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return con.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return con.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return con.isValid(timeout);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        con.setClientInfo(properties);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return con.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return con.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return con.createArrayOf(typeName, elements);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return con.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        // Goes to the driver only and leaves currentSchema as it was, so getSchema keeps returning
        // a value set through setCurrentSchema.
        con.setSchema(schema);
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        con.abort(executor);
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return con.getNetworkTimeout();
    }
}
