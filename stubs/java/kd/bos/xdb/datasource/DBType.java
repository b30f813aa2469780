// Stand-in for the platform's sharding engine module (XDB): its database types.
package kd.bos.xdb.datasource;

public enum DBType {
    oracle, sqlserver, postgresql, mysql, dm, gs, gs100, gaussdb, gaussdb_oracle, kingbase, vastbase, tdsql,
    gbase, tidb, yasdb, oceanbase_oracle, goldendb, polardb, oscar, hana, gauss200, greenplum, clickhouse, h2_mem
}
