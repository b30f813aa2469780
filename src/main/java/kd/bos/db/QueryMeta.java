/*
 * createOrFixQueryMeta describes result columns as Algo fields, reusing a given meta when it fits.
 * convertResultSet optionally wraps the result set so that values pass through the
 * space-as-empty-string rule.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * The row description of a query's result set, and the conversion applied to the values read.
 */
final class QueryMeta {
    private final RowMeta rowMeta;

    private QueryMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Keeps the given meta when it has as many fields as the result set has columns; otherwise
     * builds one from the result set: the column labels, typed by the Java class the driver reports.
     */
    static QueryMeta createOrFixQueryMeta(QueryMeta queryMeta, ResultSet rs, DBType dbType) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        // Only the column count is compared; names and types of a reused meta are not checked.
        if (queryMeta != null && queryMeta.rowMeta.getFields().length == count) {
            return queryMeta;
        }
        Field[] fields = new Field[count];
        for (int i = 0; i < count; i++) {
            DataType type;
            try {
                // A column whose class cannot be loaded, or whose class the mapping rejects,
                // becomes AnyType instead of failing the query.
                type = DataSetDataType.getDataType(Class.forName(md.getColumnClassName(i + 1)));
            } catch (ClassNotFoundException | RuntimeException e) {
                type = DataType.AnyType;
            }
            // The column label is used, so an alias like "select fid as id" gives the field name
            // id.
            fields[i] = new Field(md.getColumnLabel(i + 1), type);
        }
        return new QueryMeta(new RowMeta(fields));
    }

    /**
     * With SpaceAsEmptyString on, a single space read from the result set comes back as "".
     */
    ResultSet convertResultSet(ResultSet rs) {
        if (!SpaceAsEmptyString.isEnabled()) {
            return rs;
        }
        return (ResultSet) Proxy.newProxyInstance(QueryMeta.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, m, args) -> {
                    Object v;
                    try {
                        v = m.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    // Only a value exactly equal to one space, returned by a getter, is changed: "
                    // " becomes "" through getString or getObject, while "  " (two spaces) is
                    // returned as it is.
                    return " ".equals(v) && m.getName().startsWith("get") ? "" : v;
                });
    }

    RowMeta getRowMeta() {
        return rowMeta;
    }
}
