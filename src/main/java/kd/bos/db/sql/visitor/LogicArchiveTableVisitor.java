/*
 * Renames, during a druid AST walk, each table reference whose lower-cased name is a logic or
 * group table of the current archive configs. The set is built once in the constructor, so an
 * instance keeps the configs as they were when it was made.
 */
package kd.bos.db.sql.visitor;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import kd.bos.db.archive.DBArchiveManager;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;

/**
 * Appends the logic archive suffix to every table a statement reads that is, case ignored, a logic
 * table of an archive config loaded for the current account. Other tables keep their names.
 */
public class LogicArchiveTableVisitor extends MySqlASTVisitorAdapter {
    private final String suffix;
    private final Set<String> logicTables = new HashSet<>();

    public LogicArchiveTableVisitor(String suffix) {
        this.suffix = suffix;
        for (ArchiveConfig config : DBArchiveManager.get().getArchiveConfigs()) {
            logicTables.add(config.getLogicTable());
            if (config instanceof MainArchiveConfig) {
                logicTables.addAll(((MainArchiveConfig) config).getGroupTables());
            }
        }
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        String tableName = x.getTableName();
        // The name is lower-cased only for the lookup, and the new name keeps the original case,
        // so T_A with suffix _arc becomes T_A_arc. An empty suffix leaves every table unchanged.
        if (tableName != null && !suffix.isEmpty() && logicTables.contains(tableName.toLowerCase())) {
            x.setSimpleName(tableName + suffix);
        }
        return true;
    }
}
