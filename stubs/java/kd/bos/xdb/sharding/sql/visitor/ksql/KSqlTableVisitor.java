// Stand-in for the platform's sharding engine module (XDB): collects every table source of a
// parsed statement (tables, joins, subqueries), in visiting order.
package kd.bos.xdb.sharding.sql.visitor.ksql;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

public class KSqlTableVisitor extends MySqlASTVisitorAdapter implements TableVisitor {
    private final List<SQLTableSource> tableSources = new ArrayList<>();

    @Override
    public void preVisit(SQLObject x) {
        if (x instanceof SQLTableSource) {
            tableSources.add((SQLTableSource) x);
        }
    }

    @Override
    public List<SQLTableSource> getTableSources() {
        return tableSources;
    }
}
