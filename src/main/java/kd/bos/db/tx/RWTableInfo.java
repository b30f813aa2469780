/*
 * Classifies a SQL string for routing: which tables it touches, which table counts as main, and
 * whether it writes. parseRWTableInfo tries each grammar in turn and hands the first successful
 * parse to of, which runs druid's schema visitor and reads the per-table counters. Only when every
 * grammar fails does a word check on the raw text decide. Results are built only by these two
 * paths and are not changed afterwards.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExplainStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSetStatement;
import com.alibaba.druid.sql.ast.statement.SQLUseStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.stat.TableStat;

/**
 * The tables a SQL reads or writes, parsed with druid. KSQL is tried first (druid's SQL Server
 * grammar is the closest), then the PostgreSQL and MySQL grammars for dialect SQL. A SQL no grammar
 * parses is judged by its first word, with no tables.
 */
public final class RWTableInfo {

    /**
     * Order matters: the first grammar that parses the text wins, even if a later grammar would
     * fit it better.
     */
    private static final DbType[] GRAMMARS = {DbType.sqlserver, DbType.postgresql, DbType.mysql};
    /**
     * Matches a run of leading block comments and whitespace; line comments starting with -- are
     * not removed.
     */
    private static final Pattern LEADING_COMMENTS = Pattern.compile("^(\\s*/\\*.*?\\*/)*\\s*", Pattern.DOTALL);
    private static final Set<String> READ_WORDS = Set.of("select", "with", "show", "explain", "desc", "describe", "use", "set");

    private final Set<String> allTables;
    private final String mainTable;
    private final boolean writedSQL;

    private RWTableInfo(Set<String> allTables, String mainTable, boolean writedSQL) {
        this.allTables = allTables;
        this.mainTable = mainTable;
        this.writedSQL = writedSQL;
    }

    public static RWTableInfo parseRWTableInfo(String sql) {
        for (DbType dbType : GRAMMARS) {
            List<SQLStatement> statements;
            try {
                statements = SQLUtils.parseStatements(sql, dbType);
            } catch (Exception e) {
                // A parse error only moves on to the next grammar.
                continue;
            }
            return of(statements, dbType);
        }
        String rest = LEADING_COMMENTS.matcher(sql).replaceFirst("");
        String firstWord = rest.split("[\\s(]", 2)[0].toLowerCase(Locale.ENGLISH);
        // The fallback knows no tables, so getAllTables is empty and getMainTable is null.
        return new RWTableInfo(Collections.emptySet(), null, !READ_WORDS.contains(firstWord));
    }

    private static RWTableInfo of(List<SQLStatement> statements, DbType dbType) {
        boolean writed = false;
        SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(dbType);
        for (SQLStatement statement : statements) {
            statement.accept(visitor);
            // A statement counts as a write unless it is a select, explain, use or set, or its
            // druid class name contains Show. One write among several statements makes the whole
            // SQL a write.
            writed |= !(statement instanceof SQLSelectStatement || statement instanceof SQLExplainStatement
                    || statement instanceof SQLUseStatement || statement instanceof SQLSetStatement
                    || statement.getClass().getSimpleName().contains("Show"));
        }
        Set<String> tables = new LinkedHashSet<>();
        List<String> writedTables = new ArrayList<>(1);
        for (Map.Entry<TableStat.Name, TableStat> e : visitor.getTables().entrySet()) {
            // Quotes and brackets are stripped before lower-casing, so [dbo].[T_A] becomes
            // dbo.t_a.
            String name = e.getKey().getName().replaceAll("[`\"\\[\\]]", "").toLowerCase(Locale.ENGLISH);
            tables.add(name);
            TableStat s = e.getValue();
            // A table counts as written when any DML or DDL counter is positive; pure reads leave
            // every counter at zero.
            if (s.getInsertCount() + s.getUpdateCount() + s.getDeleteCount() + s.getMergeCount() + s.getCreateCount()
                    + s.getDropCount() + s.getAlterCount() + s.getCreateIndexCount() + s.getDropIndexCount() > 0) {
                writedTables.add(name);
            }
        }
        // Example: insert into t_a select from t_b marks t_a as written, so the main table is t_a
        // even if t_b came first; a select from t_b alone gives t_b.
        String main = !writedTables.isEmpty() ? writedTables.get(0) : tables.isEmpty() ? null : tables.iterator().next();
        return new RWTableInfo(tables, main, writed);
    }

    /**
     * Every table named by the SQL, lower case.
     */
    public Set<String> getAllTables() {
        return allTables;
    }

    /**
     * The first table written, else the first table read; lower case, null when the SQL names no
     * table.
     */
    public String getMainTable() {
        return mainTable;
    }

    /**
     * False only for queries and session statements (select, show, explain, use, set).
     */
    public boolean isWritedSQL() {
        return writedSQL;
    }
}
