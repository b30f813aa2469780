// Stand-in for the platform's archive module config loader (loaded by name in DBArchiveRuntime):
// it holds the archive configs registered on it and hands them out.
package kd.bos.archive.repository.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {
    private static final Set<ArchiveConfig> configs = ConcurrentHashMap.newKeySet();

    public static void register(ArchiveConfig config) {
        configs.add(config);
    }

    @Override
    public Set<ArchiveConfig> loadAll() {
        return Set.copyOf(configs);
    }

    @Override
    public Set<ArchiveConfig> loadIndexAll() {
        return Set.copyOf(configs);
    }
}
