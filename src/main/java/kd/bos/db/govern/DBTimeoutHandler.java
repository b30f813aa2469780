/*
 * Cannot be instantiated; handleGovRequestTimeout takes no arguments, does nothing and returns at
 * once.
 */
package kd.bos.db.govern;

/**
 * What XDB calls when a statement outlives the request's governance timeout. This library sets no
 * request deadline, so there is nothing to cancel.
 */
public final class DBTimeoutHandler {

    private DBTimeoutHandler() {
    }

    public static void handleGovRequestTimeout() {
    }
}
