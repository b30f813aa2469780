// Stand-in for the platform's permission check: no permission policy is installed, every caller passes.
package kd.bos.security;

public class PermissionManager {

    public static void check() {
    }
}
