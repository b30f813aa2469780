// Stand-in for the platform's SQL exception wrapper: a SQLException becomes a KDException.
package kd.bos.exception;

import java.sql.SQLException;

public class SecureExceptionUtil {

    public static RuntimeException wrapSQLException(SQLException e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }
}
