package kd.bos.db.pktemptable.table;

/**
 * TDSQL speaks MySQL: the MySQL operator as it is.
 */
public class TDSQLPKTempTableOperator extends MySQLPKTempTableOperator {
}
