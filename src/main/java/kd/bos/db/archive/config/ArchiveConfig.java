/*
 * Describes one table in an archive tree. table() makes a level-1 root and childrenTable() makes a
 * node one level below its parent. Attributes carry extra per-table flags.
 */
package kd.bos.db.archive.config;

public interface ArchiveConfig {

    String getName();

    String getTable();

    int getLevel();

    String getLogicTable();

    <T> T getAttribute(String attr);

    <T> void setAttribute(String attr, T value);

    static ArchiveConfig table(String name, String table, String logicTable, String archiveRoute,
        int suffix, String primaryKey) {
        return new MainArchiveConfig(name, table, logicTable, archiveRoute, suffix, primaryKey);
    }

    /**
     * Building a child also changes its parents: it may reset the direct parent's PK field and
     * adds its logic table to the root's group set.
     */
    static ArchiveConfig childrenTable(String name, String table, String logicTable,
        String joinField, String parentField, ArchiveConfig parent, String primaryKey) {
        return new ChildrenArchiveConfig(name, table, logicTable, joinField, parentField, parent,
                primaryKey);
    }

    String getPrimaryKey();

}
