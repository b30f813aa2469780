// Stand-in for the platform's sharding engine module (XDB): asks DB.executeBatch, on the thread it
// is bound to, to run large batches through COPY (PostgreSQL). Bind with create, unbind with close:
// try (DBHighBatchContext ctx = DBHighBatchContext.create(null)) { DB.executeBatch(...); }
package kd.bos.xdb.highbatch;

public final class DBHighBatchContext implements AutoCloseable {
    private static final ThreadLocal<DBHighBatchContext> th = new ThreadLocal<>();

    private final DBHighBatchContext parent;
    private final String indexFields;
    private HighBatchResult highBatchResult;
    private boolean usingHint;

    private DBHighBatchContext(String indexFields) {
        this.indexFields = indexFields;
        this.parent = th.get();
        th.set(this);
    }

    /**
     * @param indexFields comma separated columns to index on the work table, or null for none
     */
    public static DBHighBatchContext create(String indexFields) {
        return new DBHighBatchContext(indexFields);
    }

    public static DBHighBatchContext get() {
        return th.get();
    }

    public String getIndexFields() {
        return indexFields;
    }

    /**
     * The result of the last batch prepared under this context.
     */
    public HighBatchResult getHighBatchResult() {
        return highBatchResult;
    }

    public void setHighBatchResult(HighBatchResult highBatchResult) {
        this.highBatchResult = highBatchResult;
    }

    public boolean isUsingHint() {
        return usingHint;
    }

    public void setUsingHint(boolean usingHint) {
        this.usingHint = usingHint;
    }

    @Override
    public void close() {
        th.set(parent);
    }

    @Override
    public String toString() {
        return "DBHighBatchContext[indexFields=" + indexFields + ", " + highBatchResult + "]";
    }
}
