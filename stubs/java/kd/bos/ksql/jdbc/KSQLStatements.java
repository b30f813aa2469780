// Part of the KSQL driver stand-in: java.lang.reflect.Proxy wrappers for the connection and its
// statements. Of the KSQL dialect they carry only the forms this library sends: "EXEC name 'a', 'b'"
// runs "CALL name('a', 'b')", "IF NOT EXISTS (select ...) statement" runs the select and then the
// statement when it found no row, "SELECT TOP n rest" runs "SELECT rest LIMIT n", and on PostgreSQL
// "show tables" reads KSQL_USERTABLES and CREATE TABLE takes datetime as timestamp. SQL marked
// /*dialect*/ and every other statement pass as they are.
package kd.bos.ksql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.shell.KSQLLogOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every Connection or Statement the native driver returns is wrapped again, and the IF NOT EXISTS
 * selects run on a separate statement of the native connection, outside any wrapper. unwrap and
 * isWrapperFor first answer for the proxy's own interfaces, and only otherwise ask the native
 * object.
 */
final class KSQLStatements implements InvocationHandler {

    private static final Logger log = LoggerFactory.getLogger("KSQL");
    private static final String DIALECT = "/*dialect*/";
    private static final Pattern EXEC = Pattern.compile("(?is)EXEC\\s+([\\w.$]+)\\s*(.*?)[\\s;]*");
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)IF\\s+NOT\\s+EXISTS\\s*\\(");
    private static final Pattern SHOW_TABLES = Pattern.compile("(?is)show\\s+tables[\\s;]*");
    private static final Pattern TOP = Pattern.compile("(?is)SELECT\\s+TOP\\s+(\\d+)\\s+(.*?)[\\s;]*");
    private static final Pattern CREATE_TABLE = Pattern.compile("(?is)CREATE\\s+TABLE\\b.*");

    private final Object target;
    private final Connection nativeCon;
    private final String dbType;
    /** The SQL a prepared statement was made from, and the select of its IF NOT EXISTS form. */
    private final String prepared;
    private final String check;
    private Object connection;

    private KSQLStatements(Object target, Connection nativeCon, String dbType, String prepared, String check) {
        this.target = target;
        this.nativeCon = nativeCon;
        this.dbType = dbType;
        this.prepared = prepared;
        this.check = check;
    }

    /**
     * A PostgreSQL connection also takes the Vastbase BaseConnection type, so the Vastbase
     * CopyManager stand-in can unwrap it.
     */
    static Connection wrap(Connection con, String dbType) throws SQLException {
        Class<?>[] types = con.isWrapperFor(org.postgresql.core.BaseConnection.class)
                ? new Class<?>[]{Connection.class, cn.com.vastbase.core.BaseConnection.class}
                : new Class<?>[]{Connection.class};
        KSQLStatements handler = new KSQLStatements(con, con, dbType, null, null);
        Connection proxy = (Connection) Proxy.newProxyInstance(KSQLStatements.class.getClassLoader(), types, handler);
        handler.connection = proxy;
        return proxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        switch (name) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "unwrap":
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
                break;
            case "isWrapperFor":
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
                break;
            case "getConnection":
                return connection;
            default:
                break;
        }
        String sql = prepared;
        boolean runs = name.startsWith("execute") || name.startsWith("prepare");
        if (args != null && args.length > 0 && args[0] instanceof String
                && (runs || name.equals("addBatch") || name.equals("nativeSQL"))) {
            sql = (String) args[0];
            String[] parts = runs ? splitIfNotExists(sql) : null;
            if (parts != null && name.startsWith("prepare")) {
                args[0] = translate(parts[1]);
                return call(method, args, sql, parts[0]);
            }
            if (parts != null && exists(parts[0])) {
                return skipped(method);
            }
            args[0] = translate(parts == null ? sql : parts[1]);
        } else if (check != null && args == null && (name.equals("execute") || name.equals("executeUpdate")
                || name.equals("executeLargeUpdate")) && exists(check)) {
            return skipped(method);
        }
        return call(method, args, sql, null);
    }

    private Object call(Method method, Object[] args, String sql, String statementCheck) throws Throwable {
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (sql != null && e.getCause() instanceof SQLException && KSQLLogOption.isLogError()) {
                log.error("KSQL statement failed: {}: {}", sql, e.getCause().getMessage());
            }
            throw e.getCause();
        }
        if (target == nativeCon && result instanceof Statement) {
            String preparedSql = method.getName().startsWith("prepare") ? sql : null;
            KSQLStatements handler = new KSQLStatements(result, nativeCon, dbType, preparedSql, statementCheck);
            handler.connection = connection;
            return Proxy.newProxyInstance(KSQLStatements.class.getClassLoader(), new Class<?>[]{method.getReturnType()}, handler);
        }
        return result;
    }

    private boolean exists(String select) throws SQLException {
        try (Statement statement = nativeCon.createStatement();
             ResultSet rs = statement.executeQuery(translate(select))) {
            return rs.next();
        }
    }

    private static Object skipped(Method method) {
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        // A skipped executeQuery gives null here, although JDBC's executeQuery never returns null.
        return type == long.class ? 0L : null;
    }

    private String translate(String sql) {
        int start = bodyStart(sql);
        if (sql.substring(0, start).contains(DIALECT)) {
            return sql;
        }
        String body = sql.substring(start);
        Matcher exec = EXEC.matcher(body);
        if (exec.matches()) {
            return sql.substring(0, start) + "CALL " + exec.group(1) + '(' + exec.group(2) + ')';
        }
        if ("postgresql".equals(dbType) && SHOW_TABLES.matcher(body).matches()) {
            return "SELECT KSQL_TABNAME FROM KSQL_USERTABLES ORDER BY KSQL_TABNAME";
        }
        Matcher top = TOP.matcher(body);
        if (top.matches()) {
            return sql.substring(0, start) + "SELECT " + top.group(2) + " LIMIT " + top.group(1);
        }
        if ("postgresql".equals(dbType) && CREATE_TABLE.matcher(body).matches()) {
            return sql.replaceAll("(?i)\\bdatetime\\b", "timestamp");
        }
        return sql;
    }

    /**
     * For "IF NOT EXISTS (select) statement" gives {select, statement}, otherwise null.
     */
    private static String[] splitIfNotExists(String sql) {
        int start = bodyStart(sql);
        if (sql.substring(0, start).contains(DIALECT)) {
            return null;
        }
        Matcher m = IF_NOT_EXISTS.matcher(sql).region(start, sql.length());
        if (!m.lookingAt()) {
            return null;
        }
        int depth = 1;
        char quote = 0;
        int i = m.end();
        for (; i < sql.length() && depth > 0; i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        return depth > 0 ? null : new String[]{sql.substring(m.end(), i - 1), sql.substring(i).trim()};
    }

    /**
     * The index after the leading blanks and comments (hints such as /*dialect*&#47; among them).
     */
    private static int bodyStart(String sql) {
        int i = 0;
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i))) {
                i++;
            } else if (sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 2;
            } else if (sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end + 1;
            } else {
                break;
            }
        }
        return i;
    }
}
