/*
 * Root of an archive tree, always level 1, holding the archive route, a numeric suffix and the set
 * of logic tables in its group. The set starts with the root's own logic table and grows as
 * ChildrenArchiveConfig constructors register descendants, so it holds the logic tables of the
 * whole tree.
 */
package kd.bos.db.archive.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MainArchiveConfig extends BaseArchiveConfig implements ArchiveConfig {

    private String archiveRoute;
    private int suffix;
    /**
     * A set, so two descendants with the same logic table are kept once.
     */
    private Set<String> groupTables = new HashSet<String>();

    MainArchiveConfig(String name, String table, String logicTable, String archiveRoute, int suffix,
        String primaryKey) {
        this.name = name;
        this.table = table.toLowerCase();
        this.level = 1;
        this.logicTable = logicTable.toLowerCase();
        this.archiveRoute = archiveRoute;
        this.suffix = suffix;
        this.primaryKey = primaryKey;

        this.groupTables.add(this.logicTable);
    }

    public boolean isTablePluginConfig() {
        // Reads the table-plugin flag; absent counts as false.
        Boolean b = getAttribute("is_table_plugin");
        return b != null && b.booleanValue();
    }

    public void setTablePluginConfig() {
        this.setAttribute("is_table_plugin", true);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getTable() {
        return this.table;
    }

    @Override
    public String getLogicTable() {
        return this.logicTable;
    }

    public Set<String> getGroupTables() {
        // A read-only view that still shows tables added later.
        return Collections.unmodifiableSet(this.groupTables);
    }

    /**
     * Package-private, so only code in this package can add group tables.
     */
    void addGroupTable(String table) {
        this.groupTables.add(table);
    }

    public String getArchiveRoute() {
        return this.archiveRoute;
    }

    public void setArchiveRoute(String archiveRoute) {
        // Route and suffix may be changed after construction; name, table and level cannot through
        // this class.
        this.archiveRoute = archiveRoute;
    }

    public int getSuffix() {
        return this.suffix;
    }

    public void setSuffix(int suffix) {
        this.suffix = suffix;
    }

}
