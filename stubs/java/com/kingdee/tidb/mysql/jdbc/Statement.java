// Stand-in for the statement type of the TiDB build of the MySQL driver: the one member
// TiDBPKTempTableOperator calls to feed LOAD DATA LOCAL INFILE from a stream.
package com.kingdee.tidb.mysql.jdbc;

import java.io.InputStream;

public interface Statement extends java.sql.Statement {

    void setLocalInfileInputStream(InputStream stream);
}
