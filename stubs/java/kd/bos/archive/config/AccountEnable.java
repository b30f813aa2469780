// Stand-in for the platform's archive module account switch: archiving is on when the system
// property archive.account.enable is true.
package kd.bos.archive.config;

public class AccountEnable {
    public static boolean isAccountEnable() {
        return Boolean.getBoolean("archive.account.enable");
    }
}
