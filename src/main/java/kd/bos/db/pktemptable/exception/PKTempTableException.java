/*
 * Unchecked, so it needs no throws clause; its only constructor takes both a message and a cause.
 */
package kd.bos.db.pktemptable.exception;

/**
 * A PK temp table could not be created, filled, cleaned or dropped.
 */
public class PKTempTableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PKTempTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
