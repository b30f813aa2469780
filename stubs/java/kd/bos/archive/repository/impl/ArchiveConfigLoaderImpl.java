// Stand-in for the platform's archive module config loader (loaded by name in DBArchiveRuntime):
// there is no archive config store here, so it loads no configs.
package kd.bos.archive.repository.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {

    @Override
    public Set<ArchiveConfig> loadAll() {
        return new HashSet<>();
    }

    @Override
    public Set<ArchiveConfig> loadIndexAll() {
        return new HashSet<>();
    }
}
