/*
 * Holds a process-wide flag that stays off until setupSpaceAsEmptyStringByConfig ties it to
 * configuration.
 */
package kd.bos.db;

import kd.bos.util.ConfigurationUtil;

/**
 * Switch "db.spaceAsEmptyString": when on, a string column holding a single space is read as the
 * empty string (QueryMeta.convertResultSet).
 */
final class SpaceAsEmptyString {
    private static volatile boolean enabled = false;

    private SpaceAsEmptyString() {
    }

    static void setupSpaceAsEmptyStringByConfig() {
        // The callback writes the volatile flag, so later configuration changes apply without a
        // restart and all threads see them.
        ConfigurationUtil.observeBoolean("db.spaceAsEmptyString", false, v -> enabled = v);
    }

    static boolean isEnabled() {
        return enabled;
    }
}
