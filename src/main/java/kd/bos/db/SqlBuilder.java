/*
 * Records SQL fragments as deferred parts and renders them only when genSQLObject is given a
 * route, so a large IN list can become a temp table of that route. Parts render in append order,
 * which keeps each '?' aligned with its parameter. The result carries the text, the parameter
 * array and the temp tables to release after the statement. isUseTempTable is decided at append
 * time, before any route is known.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.service.PKTempTableService;
import kd.bos.xdb.temptable.facade.TemptableFacade;

/**
 * Builds SQL text together with its parameters, piece by piece, for DB.query / update / execute /
 * queryDataSet. Example: {@code new SqlBuilder().append("update t set a = ?", 1).append(" where id = ?", 2)}.
 */
public class SqlBuilder {

    /**
     * One piece of the SQL. A piece may need the route when the SQL is generated (for instance to
     * put a long value list into a temp table); it then adds the tables to release.
     */
    @FunctionalInterface
    interface Part {
        void appendTo(DBRoute dbRoute, StringBuilder sql, List<Object> params, List<TemptableFacade> tempTables);
    }

    private final List<Part> parts = new ArrayList<>();
    private boolean useTempTable;

    /**
     * Appends SQL text and the values of its '?' placeholders.
     */
    public SqlBuilder append(String sql, Object... params) {
        parts.add((route, s, p, t) -> {
            s.append(sql);
            // A null params array, passed explicitly, adds no parameters, so the text must then
            // carry no placeholders of its own.
            if (params != null) {
                p.addAll(Arrays.asList(params));
            }
        });
        return this;
    }

    /**
     * Past this many values, appendIn puts them into a PK temp table.
     */
    static final int IN_TEMP_TABLE_SIZE = 1000;

    /**
     * Appends {@code field IN (?, ...)} with the values. Past IN_TEMP_TABLE_SIZE values they go
     * into a PK temp table of the route instead, read as
     * {@code field IN (SELECT FID FROM <table> WHERE FVERSION = ?)}, and the table is released
     * after the statement; values that fit no temp table (PKTempTableService.fill) stay inline.
     */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        // The values are copied now, so later changes to the caller's collection do not reach the
        // statement; a null collection throws here.
        List<Object> list = new ArrayList<>(values);
        // Exactly 1000 values stay inline, while 1001 go to a temp table.
        boolean temp = list.size() > IN_TEMP_TABLE_SIZE;
        useTempTable |= temp;
        parts.add((route, s, p, t) -> {
            // The table is filled on every rendering, so each genSQLObject call fills it again.
            InnerPKTempTable table = temp ? PKTempTableService.fill(route, list) : null;
            s.append(field).append(" IN (");
            if (table != null) {
                t.add(new TemptableFacade(route.getRouteKey(), table.getName()));
                s.append("SELECT FID FROM ").append(table.getName()).append(" WHERE FVERSION = ?)");
                p.add(table.getVersion());
            } else if (list.isEmpty()) {
                // An empty list renders field IN (NULL), which matches no row, instead of an
                // invalid IN ().
                s.append("NULL)");
            } else {
                // Three values give IN (?,?,?): one '?' followed by ',?' repeated twice.
                s.append("?").append(",?".repeat(list.size() - 1)).append(')');
                p.addAll(list);
            }
        });
        return this;
    }

    boolean isUseTempTable() {
        return useTempTable;
    }

    SqlObject genSQLObject(DBRoute dbRoute) {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        List<TemptableFacade> tempTables = new ArrayList<>();
        for (Part part : parts) {
            part.appendTo(dbRoute, sql, params, tempTables);
        }
        return new SqlObject(sql.toString(), params.toArray(), tempTables);
    }
}
