// Stand-in for the platform's audit facade: auditing is disabled, records are no-ops.
package kd.bos.audit;

public class Audit {

    private static final Auditable NONE = () -> { };

    public static boolean isEnable() {
        return false;
    }

    public static boolean isEnable(String name) {
        return false;
    }

    public static Auditable audit(String name, Object[] args) {
        return NONE;
    }

    public static void auditDirect(String name, long value, long start, long cost, String detail) {
    }
}
