// Stand-in for the platform's archive module service: no entity has an archive plan here.
package kd.bos.archive.service;

public class ArchiveService {
    public static Object loadHasArchiveEntity(String entityNumber) {
        return Boolean.FALSE;
    }

    public static Object loadArchivePlanName(String archiveRouteKey) {
        return null;
    }
}
