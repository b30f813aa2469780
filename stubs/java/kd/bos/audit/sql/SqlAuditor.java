// Stand-in for the platform's SQL auditor: auditing is disabled.
package kd.bos.audit.sql;

public class SqlAuditor {

    public static void auditAll(String sql) {
    }
}
