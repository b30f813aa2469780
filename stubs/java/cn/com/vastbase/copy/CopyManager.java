// Stand-in for the Vastbase driver's COPY manager: hands on to the PostgreSQL driver's copy API.
package cn.com.vastbase.copy;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import cn.com.vastbase.core.BaseConnection;

public class CopyManager {

    private final org.postgresql.copy.CopyManager copyManager;

    public CopyManager(BaseConnection connection) throws SQLException {
        this.copyManager = new org.postgresql.copy.CopyManager(connection.unwrap(org.postgresql.core.BaseConnection.class));
    }

    public long copyIn(String sql, InputStream from) throws SQLException, IOException {
        return copyManager.copyIn(sql, from);
    }
}
