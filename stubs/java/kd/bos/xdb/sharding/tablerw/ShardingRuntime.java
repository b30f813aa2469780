// Stand-in for the platform's sharding engine module (XDB): the read / write limits of tables on
// this node.
package kd.bos.xdb.sharding.tablerw;

import java.util.List;

public interface ShardingRuntime {

    void waitForReadable(String... tableNames);

    void waitForWriteable(String... tableNames);

    boolean canReadTable(String... tableNames);

    boolean canWriteTable(String... tableNames);

    /**
     * Limits the table, or only the shards of the given indexes when the list is not empty.
     */
    void setTableRWAtCurrentNode(boolean r, boolean w, String tableName, List<Long> archiIndexList);

    void removeTableRWAtCurrentNode(String tableName, List<Long> archiIndexList);
}
