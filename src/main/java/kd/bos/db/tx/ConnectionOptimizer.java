/*
 * Lets callers discard any pending result sets on a MySQL connection that the MariaDB driver
 * serves, by reaching the driver's protocol object through reflection and calling its skip. The
 * static initializer runs once: it keeps a live copy of the db.skipMoreResults setting, which
 * defaults to true, and it resolves the driver's declared getProtocol method and makes it
 * accessible.
 */
package kd.bos.db.tx;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.datasource.urlcreator.DataSourceURLConstant;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;

import org.mariadb.jdbc.MariaDbConnection;
import org.mariadb.jdbc.internal.protocol.Protocol;

public class ConnectionOptimizer {
    private final static Log log = LogFactory.getLog("DB");
    private static boolean skipMoreResults = true;
    private static Method getProtocol;

    static {
        ConfigurationUtil.observeBoolean("db.skipMoreResults", skipMoreResults, o -> skipMoreResults = o);
        try {
            getProtocol = MariaDbConnection.class.getDeclaredMethod("getProtocol");
            getProtocol.setAccessible(true);
        } catch (Exception e) {
            // If the driver class lacks getProtocol, this exception makes class loading fail, so
            // no later call can reach the invoke below with a null method.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }


    public static void skipMoreResults(Connection con, DBType dbType) throws SQLException {
        // All three conditions must hold, or the call does nothing. A failed unwrap still throws
        // SQLException to the caller, while reflection or skip failures are only logged.
        if (skipMoreResults && (DBType.mysql == dbType) && DataSourceURLConstant.isUseMariaDbDriver()) {
            MariaDbConnection mcon = con.unwrap(MariaDbConnection.class);
            try {
                Protocol protocol = (Protocol) getProtocol.invoke(mcon);
                protocol.skip();
            } catch (Exception e) {
                log.warn("DB skipMoreResults error: " + e.getMessage(), e);
            }
        }
    }

}
