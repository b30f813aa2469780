// Stand-in for the KSQL extension registry: no login-connection extension is registered, so the
// connection is handed back as it is.
package kd.bos.ksql.extension;

import java.sql.Connection;

public class KSQLExtensionsRegister {

    public static Connection handleLoginConnectionAfterInit(Connection con) {
        return con;
    }
}
