/*
 * Splits an archive route key at its first '#' into the real archive key and the logic table
 * suffix.
 */
package kd.bos.db.archive;

/**
 * A logic archive route key, written realArchiveKey#logicSuffix: the archive tables are the
 * tables' names followed by the suffix. A key without '#' is a real archive key with no suffix.
 */
public class LogicArchiveRoute {
    private static final char SEPARATOR = '#';
    private final String realArchiveKey;
    private final String logicSuffix;

    private LogicArchiveRoute(String realArchiveKey, String logicSuffix) {
        this.realArchiveKey = realArchiveKey;
        this.logicSuffix = logicSuffix;
    }

    public static LogicArchiveRoute of(String archiveRouteKey) {
        int p = archiveRouteKey.indexOf(SEPARATOR);
        if (p == -1) {
            return new LogicArchiveRoute(archiveRouteKey, "");
        }
        // Only the first '#' splits the key: "arc#_1#x" gives the key "arc" and the suffix "_1#x".
        // A trailing '#' gives an empty suffix, the same as no '#' at all. A null key throws at
        // indexOf.
        return new LogicArchiveRoute(archiveRouteKey.substring(0, p), archiveRouteKey.substring(p + 1));
    }

    public String getRealArchiveKey() {
        return realArchiveKey;
    }

    public String getLogicSuffix() {
        return logicSuffix;
    }
}
