/*
 * Keeps a per-thread chain of tenant and account contexts. Each bound context remembers the one it
 * displaced, and closing it puts that one back. get never returns null, while getRequestContext
 * shows whether anything is bound. Binding and closing act on the ThreadLocal of the calling
 * thread, so close must run on the thread that bound the context.
 */
package kd.bos.db;

/**
 * The request context of a thread: the tenant and the account whose data sources the statements
 * of the thread use. Bind one with setupThreadRequestContext and close it to restore the one
 * bound before.
 */
public class RequestContextInfo implements AutoCloseable {

    private static final ThreadLocal<RequestContextInfo> current = new ThreadLocal<>();
    private static final RequestContextInfo EMPTY = new RequestContextInfo(null, null);

    private final String tenantId;
    private final String accountId;
    private RequestContextInfo previous;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * The context bound to the thread, or an empty one (null tenant and account) when none is.
     */
    public static RequestContextInfo get() {
        RequestContextInfo rc = current.get();
        return rc == null ? EMPTY : rc;
    }

    /**
     * The context bound to the thread, or null when none is.
     */
    public static RequestContextInfo getRequestContext() {
        return current.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Binds this context to the thread until close.
     */
    public RequestContextInfo setupThreadRequestContext() {
        // The displaced context is recorded before it is replaced, so close can restore it.
        previous = current.get();
        current.set(this);
        return this;
    }

    @Override
    public void close() {
        // Only the context currently bound restores its predecessor. Closing one that is not on
        // top, because it was already closed or is closed out of order, changes nothing.
        if (current.get() == this) {
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }
        }
    }
}
