package kd.bos.db.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

/**
 * Appends the logic archive suffix to every table a statement reads.
 */
public class LogicArchiveTableVisitor extends MySqlASTVisitorAdapter {
    private final String suffix;

    public LogicArchiveTableVisitor(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean visit(SQLExprTableSource x) {
        String tableName = x.getTableName();
        if (tableName != null && !suffix.isEmpty()) {
            x.setSimpleName(tableName + suffix);
        }
        return true;
    }
}
