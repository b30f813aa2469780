/*
 * Keeps each thread's transaction state in thread locals and hands out DelegateConnections to
 * match. required, requiresNew and notSupported push a TXHandle onto the thread's TXContext.
 * connection then looks at the innermost handle's root to choose between the transaction's shared
 * per-route connection and a fresh one. open enforces the per-thread connection limit, picks the
 * data source from the request context and sets auto-commit to match. Every handle a caller gets
 * must be closed, or the thread stays in that scope.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.splittingread.ThreadReadWriteContext;

/**
 * Transactions of the current thread. Inside a transaction every statement on a route key uses
 * the one connection the transaction opened for that route (read-write, auto-commit off), ended
 * when the handle that began the transaction closes. Outside a transaction each statement gets its
 * own connection, and closing it returns it to the pool.
 */
public final class TX {

    /**
     * These are the propagation names that DelegateConnection.getTXPropagation reports; open uses
     * "none" for a connection opened without a handle.
     */
    static final String REQUIRED = "required";
    static final String REQUIRES_NEW = "requiresNew";
    static final String NOT_SUPPORTED = "notSupported";

    /**
     * Created per thread on first use; nothing here removes it, so the context lasts as long as
     * the thread.
     */
    private static final ThreadLocal<TXContext> contexts = ThreadLocal.withInitial(TXContext::new);
    /**
     * Holds the routes added by __setRouteForceMaster; nothing here clears the set.
     */
    private static final ThreadLocal<Set<String>> forceMasterRoutes = ThreadLocal.withInitial(HashSet::new);
    /**
     * Counts the wrappers this thread has opened and not yet released; the same object is shared
     * with each DelegateConnection it opens.
     */
    private static final ThreadLocal<AtomicInteger> heldConnections = ThreadLocal.withInitial(AtomicInteger::new);
    /**
     * Has no initial value, and null is treated like false, so the limit applies until the thread
     * switches it off.
     */
    private static final ThreadLocal<Boolean> ignoreMaxConnectionCount = new ThreadLocal<>();

    /**
     * How many connections a thread may hold at once, unless it switched the check off.
     */
    private static final int THREAD_MAX_CONNECTION_COUNT = 100;

    /**
     * Called after the transaction it was added to has committed.
     */
    @FunctionalInterface
    public interface CommitListener {
        void onCommitted();
    }

    private TX() {
    }

    /**
     * Joins the thread's transaction, or begins one when there is none.
     */
    public static TXHandle required(String tag) {
        TXContext ctx = contexts.get();
        TXHandle root = ctx.__peekTMRoot();
        // With no root, the new handle becomes its own root and starts a transaction; otherwise it
        // joins the existing root and shares its connections and rollback flag.
        return begin(ctx, new TXHandle(ctx, tag, REQUIRED, root, root == null));
    }

    /**
     * Suspends the thread's transaction, if any, and begins a new one.
     */
    public static TXHandle requiresNew(String tag) {
        TXContext ctx = contexts.get();
        // Passing newTX as true makes this handle a root with its own connection map, so the outer
        // transaction's connections are not used until this handle closes.
        return begin(ctx, new TXHandle(ctx, tag, REQUIRES_NEW, null, true));
    }

    public static TXHandle requiresNew() {
        return requiresNew(REQUIRES_NEW);
    }

    /**
     * Suspends the thread's transaction, if any: statements run without transaction until close.
     */
    public static TXHandle notSupported(String tag) {
        TXContext ctx = contexts.get();
        // Neither joined nor new, so the handle's root is null and connection() treats statements
        // as outside any transaction while this handle is innermost.
        return begin(ctx, new TXHandle(ctx, tag, NOT_SUPPORTED, null, false));
    }

    public static TXHandle notSupported() {
        return notSupported(NOT_SUPPORTED);
    }

    private static TXHandle begin(TXContext ctx, TXHandle handle) {
        // The new handle becomes current and hides any outer one until its close removes it.
        ctx.push(handle);
        return handle;
    }

    public static boolean inTX() {
        // Looks at the innermost handle only, so inside a notSupported scope this is false even
        // when an outer transaction exists.
        return contexts.get().__peekTMRoot() != null;
    }

    /**
     * The thread's transaction scopes, null outside a transaction.
     */
    public static TXContext __getTXContext() {
        TXContext ctx = contexts.get();
        return ctx.__peekTMRoot() == null ? null : ctx;
    }

    /**
     * The handle that began the thread's transaction, null outside a transaction.
     */
    public static TXHandle __getTransRootTXHandle() {
        return contexts.get().__peekTMRoot();
    }

    public static void addCommitListener(CommitListener listener) {
        TXHandle root = contexts.get().__peekTMRoot();
        if (root == null) {
            // Listeners go on the root, so a listener added from a joined scope runs only when the
            // root commits.
            throw new IllegalStateException("No transaction to add a commit listener to.");
        }
        root.addCommitListener(listener);
    }

    /**
     * The first route key written in the thread's transaction, null when none was.
     */
    public static String getWrittenRouteKey() {
        TXHandle root = contexts.get().__peekTMRoot();
        if (root != null) {
            // The map keeps opening order, so with routes r1 and then r2 both written, this
            // returns r1.
            for (DelegateConnection con : root.getConnections().values()) {
                if (con.isWrited()) {
                    return con.getRouteKey();
                }
            }
        }
        return null;
    }

    /**
     * Refuses a transaction that has written to more than one database.
     */
    public static void __checkMultiDBWrited() {
        TXHandle root = contexts.get().__peekTMRoot();
        if (root == null) {
            return;
        }
        Set<String> databases = new HashSet<>();
        StringBuilder routes = new StringBuilder();
        for (DelegateConnection con : root.getConnections().values()) {
            if (con.isWrited()) {
                // Databases are told apart by sharing id, so two routes on the same database count
                // once; routes keeps route@id pairs for the message.
                databases.add(con.getDBConfig().getSharingId());
                routes.append(' ').append(con.getRouteKey()).append('@').append(con.getDBConfig().getSharingId());
            }
        }
        if (databases.size() > 1) {
            // Thrown while the transaction is still open; its connections stay open until the root
            // closes.
            throw new IllegalStateException(root + " has written to more than one database:" + routes);
        }
    }

    /**
     * From now on the thread reads the route from its read-write instance only.
     */
    public static void __setRouteForceMaster(String routeKey) {
        // Only connections opened outside a transaction are affected, because inside one every
        // connection comes from the read-write instance anyway.
        forceMasterRoutes.get().add(routeKey);
    }

    /**
     * Switches off, for the thread, the limit on the connections it holds at once.
     */
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean ignore) {
        ignoreMaxConnectionCount.set(ignore);
    }

    public static DelegateConnection __getConnection(String routeKey, boolean readOnly) throws SQLException {
        return __getConnection(routeKey, readOnly, null, null);
    }

    /**
     * The connection a statement on the route uses: the transaction's one inside a transaction,
     * else a new one, from the read-only instance when the statement only reads, the thread's
     * read/write context sends reads there (a write turns an auto read-write context to the
     * read-write instance) and the route is not forced to its read-write one.
     */
    public static DelegateConnection __getConnection(String routeKey, boolean readOnly, String mainTable,
            String[] tableNames) throws SQLException {
        // ThreadReadWriteContext decides using the statement's readOnly flag; inside a
        // transaction, connection() ignores the answer.
        return connection(routeKey, ThreadReadWriteContext.isReadFromSlave(readOnly));
    }

    /**
     * As __getConnection, for a look at the route rather than a statement: it leaves the thread's
     * read/write context as it is.
     */
    public static DelegateConnection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean readOnly)
            throws SQLException {
        // When readOnly is false the context is not asked at all.
        return connection(routeKey, readOnly && ThreadReadWriteContext.isReadFromSlave(true));
    }

    /**
     * A connection of its own, outside the thread's transaction (read-write while one is open).
     */
    public static DelegateConnection __getAloneConnection(String routeKey, boolean readOnly, String mainTable,
            String[] tableNames) throws SQLException {
        boolean readOnlyInstance = ThreadReadWriteContext.isReadFromSlave(readOnly) && !inTX();
        // The handle is null, so auto-commit is on, propagation is "none", and the wrapper is not
        // put in the root's map; the caller must close it, because the root never commits or
        // releases it.
        return open(contexts.get(), null, routeKey, readOnlyInstance && !forceMasterRoutes.get().contains(routeKey));
    }

    private static DelegateConnection connection(String routeKey, boolean readOnlyInstance) throws SQLException {
        TXContext ctx = contexts.get();
        TXHandle current = ctx.current();
        TXHandle root = current == null ? null : current.getRoot();
        // A null root covers both the case of no scope and a notSupported scope; the connection
        // then belongs to the caller to close.
        if (root == null) {
            return open(ctx, current, routeKey, readOnlyInstance && !forceMasterRoutes.get().contains(routeKey));
        }
        DelegateConnection con = root.getConnections().get(routeKey);
        if (con == null) {
            // Transaction connections always come from the read-write instance, whatever
            // readOnlyInstance says, and are cached by route so later statements reuse them.
            con = open(ctx, root, routeKey, false);
            root.getConnections().put(routeKey, con);
        }
        return con;
    }

    /**
     * Opens a connection from the route's data source of the thread's request context; with a
     * transaction handle it runs in that transaction (auto-commit off).
     */
    private static DelegateConnection open(TXContext ctx, TXHandle handle, String routeKey, boolean readOnly)
            throws SQLException {
        AtomicInteger held = heldConnections.get();
        // Example: a thread that holds 100 wrappers fails on the next open unless it called
        // __setIgnoreCheckThreadGetMaxConnectionCount(true).
        if (held.get() >= THREAD_MAX_CONNECTION_COUNT && !Boolean.TRUE.equals(ignoreMaxConnectionCount.get())) {
            throw new SQLException("Thread " + Thread.currentThread().getName() + " already holds " + held.get()
                    + " connections, route: " + routeKey);
        }
        RequestContextInfo rc = RequestContextInfo.get();
        // The data source is chosen by tenant, account, route and instance kind, taken from the
        // thread's request context.
        DataSourceInfo dsi = DataSourceInfo.get(rc.getTenantId(), rc.getAccountId(), routeKey, readOnly);
        Connection con = dsi.getDataSource().getConnection();
        TXHandle root = handle == null ? null : handle.getRoot();
        try {
            // Auto-commit changes only when it disagrees: in a transaction, a connection with
            // auto-commit true is set to false; outside one, a connection left at false is set
            // back to true.
            if (con.getAutoCommit() == (root != null)) {
                con.setAutoCommit(root == null);
            }
        } catch (SQLException e) {
            // On failure the raw connection is closed before the count is raised, so held never
            // counts it.
            con.close();
            throw e;
        }
        held.incrementAndGet();
        String propagation = handle == null ? "none" : handle.getPropagation();
        return new DelegateConnection(con, dsi.getDBConfig(), routeKey, ctx, root, propagation, held);
    }
}
