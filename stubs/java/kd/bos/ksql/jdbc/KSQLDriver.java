// Stand-in for the platform's KSQL JDBC driver. It accepts
// jdbc:ksql:<native driver class>:dbtype=<type>:<native url>, loads the named native driver and
// opens the native URL. On the first connection to each database it runs the library's catalogue
// script for the type (/ksql_catalogue/<type>.sql), as the platform's installer would. The
// statements of the returned connection carry only the dialect forms KSQLStatements names.
package kd.bos.ksql.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class KSQLDriver implements Driver {

    private static final String PREFIX = "jdbc:ksql:";
    private static final String DBTYPE = ":dbtype=";
    private static final Map<String, Driver> NATIVE_DRIVERS = new ConcurrentHashMap<>();
    private static final Set<String> CATALOGUED = new HashSet<>();

    static {
        try {
            DriverManager.registerDriver(new KSQLDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        int typeAt = url.indexOf(DBTYPE, PREFIX.length());
        int urlAt = typeAt < 0 ? -1 : url.indexOf(':', typeAt + DBTYPE.length());
        if (urlAt < 0) {
            throw new SQLException("KSQL URL must read jdbc:ksql:<driver class>:dbtype=<type>:<url>");
        }
        String driverClass = url.substring(PREFIX.length(), typeAt);
        String dbType = url.substring(typeAt + DBTYPE.length(), urlAt).toLowerCase(Locale.ENGLISH);
        String nativeUrl = url.substring(urlAt + 1);
        Connection con = nativeDriver(driverClass).connect(nativeUrl, info);
        if (con == null) {
            throw new SQLException("Driver " + driverClass + " does not accept the URL of dbtype " + dbType);
        }
        try {
            runCatalogue(dbType, nativeUrl, con);
        } catch (SQLException | RuntimeException e) {
            con.close();
            throw e;
        }
        return KSQLStatements.wrap(con, dbType);
    }

    private static Driver nativeDriver(String className) throws SQLException {
        Driver driver = NATIVE_DRIVERS.get(className);
        if (driver == null) {
            try {
                driver = (Driver) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new SQLException("Cannot load JDBC driver " + className, e);
            }
            NATIVE_DRIVERS.put(className, driver);
        }
        return driver;
    }

    /**
     * Runs the catalogue script of the type once per native URL. A type without a script is
     * passed over; a failed run is tried again on the next connection.
     */
    private static void runCatalogue(String dbType, String nativeUrl, Connection con) throws SQLException {
        String key = dbType + ':' + nativeUrl;
        synchronized (CATALOGUED) {
            if (CATALOGUED.contains(key)) {
                return;
            }
            String script;
            try (InputStream in = KSQLDriver.class.getResourceAsStream("/ksql_catalogue/" + dbType + ".sql")) {
                script = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SQLException("Cannot read the KSQL catalogue script of " + dbType, e);
            }
            if (script != null) {
                // PostgreSQL takes the whole script at once (its bodies are dollar-quoted); the
                // MySQL script marks its procedure bodies with DELIMITER lines and is split here.
                List<String> statements = "mysql".equals(dbType) ? split(script) : Collections.singletonList(script);
                try (Statement statement = con.createStatement()) {
                    for (String sql : statements) {
                        statement.execute(sql);
                    }
                }
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
            CATALOGUED.add(key);
        }
    }

    /**
     * Splits a script the way the mysql client does: a statement ends on a line ending with the
     * current delimiter, which a "DELIMITER x" line changes.
     */
    private static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        String delimiter = ";";
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.regionMatches(true, 0, "DELIMITER ", 0, 10)) {
                delimiter = trimmed.substring(10).trim();
                continue;
            }
            sb.append(line).append('\n');
            if (trimmed.endsWith(delimiter)) {
                String sql = sb.toString().trim();
                statements.add(sql.substring(0, sql.length() - delimiter.length()));
                sb.setLength(0);
            }
        }
        return statements;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
