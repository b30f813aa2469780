// Stand-in for the platform's sharding engine module (XDB): its exception helper.
package kd.bos.xdb.exception;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Returns a runtime exception as it is; any other throwable comes back as the cause of a new
     * RuntimeException.
     */
    public static RuntimeException wrap(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }

    public static RuntimeException asRuntimeException(Throwable e) {
        return wrap(e);
    }
}
