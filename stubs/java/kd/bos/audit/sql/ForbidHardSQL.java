// Stand-in for the platform's hard-coded SQL audit: auditing is disabled.
package kd.bos.audit.sql;

public class ForbidHardSQL {

    public static void audit(String sql) {
    }
}
