// Stand-in for the platform's sharding engine module (XDB): the manager of the sharded tables.
package kd.bos.xdb.tablemanager;

public interface TableManager {

    /**
     * Adds a table another node created to this node's cache of tables.
     */
    void add2Cahce(String tableName);
}
