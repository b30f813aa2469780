// Stand-in for the platform's runtime exception: the message is the error code's pattern
// formatted with the given args.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode.getMessage(), args), cause);
    }

    /**
     * An empty pattern shows the first arg as it is.
     */
    private static String format(String message, Object[] args) {
        if (args == null || args.length == 0) {
            return message;
        }
        return String.format(message == null || message.isEmpty() ? "%s" : message, args);
    }
}
