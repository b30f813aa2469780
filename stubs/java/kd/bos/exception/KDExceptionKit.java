// Stand-in for the platform's exception helper: checked exceptions become KDException.
package kd.bos.exception;

public class KDExceptionKit {

    public static RuntimeException wrapRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, BosErrorCode.bOS, e.getMessage());
    }
}
