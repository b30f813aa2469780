// Stand-in for the platform's archive module entity helper: no entity is a log entity here.
package kd.bos.archive;

public class ArchiveReflectUtil {
    public static Boolean isLogEntity(String entityNumber) {
        return Boolean.FALSE;
    }
}
