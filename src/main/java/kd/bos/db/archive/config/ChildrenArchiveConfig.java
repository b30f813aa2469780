/*
 * A child table joined to its parent where this table's joinField equals the parent's parentField.
 * The constructor derives the level from the parent, lower-cases names and has two side effects: a
 * child parent gets its PK field set to this joinField, and the root config records this logic
 * table as a group table. Table-kind flags live in the attribute map, absent meaning false.
 */
package kd.bos.db.archive.config;

public class ChildrenArchiveConfig extends BaseArchiveConfig implements ArchiveConfig {

    private String joinField;
    private String parentField;
    private String pkField;
    private ArchiveConfig parent;

    ChildrenArchiveConfig(String name, String table, String logicTable, String joinField,
        String parentField, ArchiveConfig parent, String primaryKey) {
        this.name = name;
        // Levels count down from the root: root 1, child 2, grandchild 3.
        this.level = parent.getLevel() + 1;
        this.parent = parent;
        // Names must be non-null; lower-casing uses the default locale.
        this.table = table.toLowerCase();
        this.logicTable = logicTable.toLowerCase();
        this.joinField = joinField.toLowerCase();
        this.parentField = parentField.toLowerCase();
        // Starts as the own join field and is overwritten by each later child built under this
        // node, so it ends as the join field of the last child: if C joins B on "fentryid", B's
        // pkField becomes "fentryid".
        this.pkField = this.joinField;
        if (parent instanceof ChildrenArchiveConfig) {
            ((ChildrenArchiveConfig)parent).setPKField(this.joinField);
        }

        // Stored as given, unlike the lower-cased names.
        this.primaryKey = primaryKey;

        // 递归找到最上级的主表, 加入属于他的逻辑表
        ArchiveConfig ac = parent;
        // The chain must end at a MainArchiveConfig; any other ArchiveConfig type on the way fails
        // with ClassCastException.
        while (!(ac instanceof MainArchiveConfig)) {
            ac = ((ChildrenArchiveConfig)ac).getParent();
        }
        ((MainArchiveConfig)ac).addGroupTable(this.logicTable);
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

    public ArchiveConfig getParent() {
        return this.parent;
    }

    public String getJoinField() {
        return this.joinField;
    }

    public String getParentField() {
        return this.parentField;
    }

    @Override
    public String toString() {
        // Renders the join, e.g. "t_b.fentryid=t_a.fid".
        return this.table + "." + this.joinField + "=" + this.parent.getTable() + "."
            + this.parentField;
    }

    public String getPKField() {
        return this.pkField;
    }

    public void setPKField(String pkField) {
        this.pkField = pkField;
    }

    /**
     * The setters below only set true; no method here clears a flag.
     */
    public boolean isLangTableConfig() {
        Boolean b = getAttribute("is_lang_table");
        return b != null && b.booleanValue();
    }

    public void setLangTableConfig() {
        this.setAttribute("is_lang_table", true);
    }

    public boolean isGroupTableConfig() {
        Boolean b = getAttribute("is_group_table");
        return b != null && b.booleanValue();
    }

    public void setGroupTableConfig() {
        this.setAttribute("is_group_table", true);
    }

    public boolean isTcTableConfig() {
        Boolean b = getAttribute("is_tc_table");
        return b != null && b.booleanValue();
    }

    public void setTcTableConfig() {
        this.setAttribute("is_tc_table", true);
    }

    public boolean isWbTableConfig() {
        Boolean b = getAttribute("is_wb_table");
        return b != null && b.booleanValue();
    }

    public void setWbTableConfig() {
        this.setAttribute("is_wb_table", true);
    }

    public boolean isLkTableConfig() {
        Boolean b = getAttribute("is_lk_table");
        return b != null && b.booleanValue();
    }

    public void setLkTableConfig() {
        this.setAttribute("is_lk_table", true);
    }

    /**
     * Any child that is neither a language nor a group table counts as an entry table; the tc, wb
     * and lk flags do not change this.
     */
    public boolean isEntryTableConfig() {
        return !this.isLangTableConfig() && !this.isGroupTableConfig();
    }

}
