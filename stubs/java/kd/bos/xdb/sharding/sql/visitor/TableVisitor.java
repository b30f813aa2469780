// Stand-in for the platform's sharding engine module (XDB): a SQL visitor that collects the table
// sources of a statement.
package kd.bos.xdb.sharding.sql.visitor;

import java.util.List;

import com.alibaba.druid.sql.ast.statement.SQLTableSource;

public interface TableVisitor {

    List<SQLTableSource> getTableSources();
}
