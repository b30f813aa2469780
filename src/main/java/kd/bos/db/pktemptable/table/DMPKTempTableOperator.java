/*
 * Creates DM PK temp tables with the DM DDL statements, through the shared PostgreSQL routine: one
 * new transaction on the master, failures wrapped in PKTempTableException.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.ddl.DMDDLSqlProvider;

/**
 * DM: tables created with the DM statements; the rest as the common operator.
 */
public class DMPKTempTableOperator extends CommonPKTempTableOperator {

    private final DMDDLSqlProvider provider = new DMDDLSqlProvider();

    @Override
    public void create(DBRoute route, InnerPKTempTable table) {
        PostgreSqlPKTempTableOperator.create(route, table, provider);
    }
}
