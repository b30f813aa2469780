// Stand-in for the platform's archive module account switch: there is no archive module here, so
// no account has archiving on.
package kd.bos.archive.config;

public class AccountEnable {
    public static boolean isAccountEnable() {
        return false;
    }
}
