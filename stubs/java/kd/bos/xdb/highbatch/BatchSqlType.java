// Stand-in for the platform's sharding engine module (XDB): the kind of statement a high batch runs.
package kd.bos.xdb.highbatch;

public enum BatchSqlType {
    insert, update, delete, other
}
