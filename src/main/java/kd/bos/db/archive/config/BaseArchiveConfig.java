/*
 * Holds the fields and the attribute store shared by root and child configs.
 */
package kd.bos.db.archive.config;

import java.util.HashMap;
import java.util.Map;

abstract class BaseArchiveConfig implements ArchiveConfig {

    protected String name;
    protected String table;
    protected int level;
    protected String logicTable;
    protected String primaryKey;

    /**
     * A plain HashMap: setting null removes the key, so getAttribute returns null both for a
     * cleared and a never-set attribute.
     */
    private final Map<String, Object> attrMap = new HashMap<>();

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public <T> T getAttribute(String attr) {
        // Unchecked cast; a wrong type fails with ClassCastException at the caller's assignment.
        return (T) this.attrMap.get(attr);
    }

    @Override
    public <T> void setAttribute(String attr, T value) {
        if (value == null) {
            this.attrMap.remove(attr);
        } else {
            this.attrMap.put(attr, value);
        }
    }

}
