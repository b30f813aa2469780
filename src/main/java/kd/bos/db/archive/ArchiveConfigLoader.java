/*
 * A contract with two loads: all archive configs, used by loadArchiveConfigs, and the index
 * configs, whose count loadArchiveIndexConfigs returns.
 */
package kd.bos.db.archive;

import java.util.Set;

import kd.bos.db.archive.config.ArchiveConfig;

/**
 * Loads the archive configs of the current account from the archive module. The implementation is
 * loaded by name in DBArchiveRuntime.
 */
public interface ArchiveConfigLoader {

    Set<ArchiveConfig> loadAll();

    Set<ArchiveConfig> loadIndexAll();
}
