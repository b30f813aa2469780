// Stand-in for the XDB table manager's table name: the names of a logical table and of the
// tables sharding makes from it. A sharded table is <name>$<index>; its original snapshot and
// prototype tables are <name>$original and <name>$prototype.
package kd.bos.xdb.tablemanager;

import java.util.Locale;

public final class TableName {

    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    /**
     * Takes a logical name or any of the names sharding makes from it.
     */
    public static TableName of(String table) {
        int pos = table.lastIndexOf('$');
        if (pos > 0) {
            String suffix = table.substring(pos + 1);
            if (suffix.equals("original") || suffix.equals("prototype") || (!suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit))) {
                table = table.substring(0, pos);
            }
        }
        return new TableName(table);
    }

    /**
     * The logical name in lower case, as the SQL parser reports table names.
     */
    public String getOriginalName() {
        return name.toLowerCase(Locale.ENGLISH);
    }

    public String getOriginalsnapTable() {
        return name + "$original";
    }

    public String getPrototypeTable() {
        return name + "$prototype";
    }

    public String getShardingTable(long index) {
        return name + '$' + index;
    }
}
