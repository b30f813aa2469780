// Stand-in for the platform's sharding engine module (XDB): gives the table manager in use.
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {

    TableManager getTableManager();
}
