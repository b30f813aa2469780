// Stand-in for the platform's archive module config loader (loaded by name in DBArchiveRuntime):
// there is no archive config store here, so it loads the configs a caller hands to setConfigs
// (none until then).
package kd.bos.archive.repository.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {
    private static volatile Set<ArchiveConfig> configs = new HashSet<>();

    public static void setConfigs(ArchiveConfig... archiveConfigs) {
        configs = new HashSet<>(Arrays.asList(archiveConfigs));
    }

    @Override
    public Set<ArchiveConfig> loadAll() {
        return new HashSet<>(configs);
    }

    @Override
    public Set<ArchiveConfig> loadIndexAll() {
        return new HashSet<>();
    }
}
