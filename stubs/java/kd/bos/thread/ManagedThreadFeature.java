// Stand-in for the platform's managed-thread check: without the platform's thread pools every
// thread may reach the database, and no creation trace is recorded.
package kd.bos.thread;

public class ManagedThreadFeature {

    public static boolean isManaged() {
        return true;
    }

    public static boolean isTraceManagedThreadFeatureEnabled() {
        return false;
    }

    public static String getAndRemoveManagedThreadTrace() {
        return "";
    }
}
