/*
 * Decides whether one parameterized INSERT, UPDATE or DELETE can run as a high-speed batch,
 * recording each verdict, failure message and collected field in a shared HighBatchResult.
 * complianceCheck parses the SQL and, through HighBatchUtil, fills the field list (insert values
 * or SET columns) and the condition field list (WHERE columns), then compares their count with the
 * first parameter row. columnDefinitionCheck then maps those fields to table columns, and
 * generalBatchSqlInfo hands the result to the PostgreSQL batch builder. Each later step returns at
 * once when the result is no longer flagged as high batch, so they are meant to run in that order.
 */
package kd.bos.db.highbatch;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.util.JdbcConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.xdb.highbatch.BatchSqlType;
import kd.bos.xdb.highbatch.HighBatchResult;
import kd.bos.xdb.highbatch.pgseries.PostgreSqlHighBatch;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;
import kd.bos.xdb.sharding.sql.visitor.ksql.KSqlTableVisitor;
import kd.bos.xdb.tablemanager.meta.Column;

public class HighBatchProcessing {
    private String sql;
    private List<Object[]> paramsList;
    private SQLStatement stmt;

    public HighBatchProcessing(String sql, List<Object[]> paramsList) {
        this.sql = sql;
        this.paramsList = paramsList;
    }

    /**
     * 高速批量合规性检查
     *
     * @param highBatchResult 检查结果
     */
    public void complianceCheck(HighBatchResult highBatchResult) {
        // Parsing uses the MySQL dialect, and a script holding several statements is refused.
        List<SQLStatement> stmts = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL, false);
        if (stmts.size() != 1) {
            highBatchResult.getFailedMsg().append("Only supports single sql, [").append(sql).append("]").append(System.lineSeparator());
            highBatchResult.setHighBatch(false);
            return;
        }
        // stmt stays null until exactly one statement has parsed, so getStmt returns null before
        // this point or after a parse rejection.
        this.stmt = stmts.get(0);
        TableVisitor tv = new KSqlTableVisitor();
        stmt.accept((SQLASTVisitor) tv);
        // The visitor must find exactly one table source, and the cast below treats it as a plain
        // named table.
        if (tv.getTableSources().size() != 1) {
            highBatchResult.getFailedMsg().append("Only supports single table, [").append(sql).append("]").append(System.lineSeparator());
            highBatchResult.setHighBatch(false);
            return;
        }
        highBatchResult.setTable(((SQLExprTableSource) tv.getTableSources().get(0)).getTableName());
        //判断类型
        BatchSqlType batchSqlType;
        if (this.stmt instanceof SQLInsertStatement) {
            batchSqlType = BatchSqlType.insert;
            preprocessingInsert((SQLInsertStatement) this.stmt, highBatchResult);
            // Only the first parameter row is checked, so paramsList must hold at least one row or
            // get(0) throws; for INSERT INTO t (a, b) VALUES (?, ?), that row needs two values.
            if (highBatchResult.isHighBatch() && this.paramsList.get(0).length != highBatchResult.getFieldList().size()) {
                highBatchResult.setHighBatch(false);
                highBatchResult.getFailedMsg().append("Mismatched number of parameters. ").append(System.lineSeparator());
                return;
            }
        } else if (this.stmt instanceof SQLUpdateStatement) {
            batchSqlType = BatchSqlType.update;
            preprocessingUpdate((SQLUpdateStatement) this.stmt, highBatchResult);
            if (highBatchResult.isHighBatch()) {
                List<String> fieldList = highBatchResult.getFieldList();
                List<String> conditionFieldList = highBatchResult.getConditionFieldList();
                // A column may not appear in both SET and WHERE, so SET a = ? WHERE a = ? is
                // refused.
                if (HighBatchUtil.checkDuplicateBySet(fieldList, conditionFieldList)) {
                    highBatchResult.setHighBatch(false);
                    highBatchResult.getFailedMsg().append("There are duplicate elements between updateField and conditionField. ").append(System.lineSeparator());
                    return;
                }
                // Parameters follow SET order, then WHERE order, so UPDATE t SET a = ?, b = ?
                // WHERE id = ? needs rows of three values.
                if (conditionFieldList.size() + fieldList.size() != this.paramsList.get(0).length) {
                    highBatchResult.setHighBatch(false);
                    highBatchResult.getFailedMsg().append("Mismatched number of parameters. ").append(System.lineSeparator());
                    return;
                }
            }
        } else if (this.stmt instanceof SQLDeleteStatement) {
            batchSqlType = BatchSqlType.delete;
            preprocessingDelete((SQLDeleteStatement) this.stmt, highBatchResult);
            if (highBatchResult.isHighBatch()) {
                List<String> conditionFieldList = highBatchResult.getConditionFieldList();
                // DELETE FROM t WHERE id = ? AND k = ? needs rows of exactly two values.
                if (conditionFieldList.size() != this.paramsList.get(0).length) {
                    highBatchResult.setHighBatch(false);
                    highBatchResult.getFailedMsg().append("Mismatched number of parameters. ").append(System.lineSeparator());
                    return;
                }
            }
        } else {
            batchSqlType = BatchSqlType.other;
            highBatchResult.setHighBatch(false);
            highBatchResult.getFailedMsg().append("Only supports insert/update/delete sql, [").append(sql).append("]").append(System.lineSeparator());
        }
        // The type is stored whenever no branch returned early, including rejected statements of
        // type other and inserts that failed inside preprocessing.
        highBatchResult.setBatchSqlType(batchSqlType);
    }

    /**
     * Runs two passes over the same result: checkInsertValues stores one "?" entry per value, then
     * checkAndCollectInsertField stores the column names as the field list. The placeholder list
     * is read before the second pass so that both counts can be compared. INSERT INTO t VALUES (?,
     * ?) without a column list gives two placeholders but no columns, so it is refused.
     */
    void preprocessingInsert(SQLInsertStatement insertStatement, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            // 判断是否单条插入
            HighBatchUtil.checkInsertValues(insertStatement, communication);
            if (!communication.isHighBatch()) {
                return;
            }
            List<String> questionMarkList = communication.getFieldList();
            // 检测插入字段以及获取插入字段
            HighBatchUtil.checkAndCollectInsertField(insertStatement, communication);
            if (!communication.isHighBatch()) {
                return;
            }
            List<String> insertFieldList = communication.getFieldList();
            if (questionMarkList.size() != insertFieldList.size()) {
                communication.getFailedMsg().append("Mismatched number of parameters. ").append(System.lineSeparator());
                communication.setHighBatch(false);
                return;
            }
        }
    }

    /**
     * Fills the field list with the SET columns first. The WHERE pass runs only if every SET item
     * was a plain column assigned a ? placeholder, and it appends to the condition field list.
     */
    void preprocessingUpdate(SQLUpdateStatement updateStatement, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            List<SQLUpdateSetItem> items = updateStatement.getItems();
            // 检测和收集updateField
            HighBatchUtil.checkAndCollectUpdateField(items, communication);
            if (!communication.isHighBatch()) {
                return;
            }
            SQLExpr where = updateStatement.getWhere();
            // 检测和收集conditionFiled
            HighBatchUtil.checkAndCollectWhereField(where, communication);
        }
    }

    /**
     * A DELETE without WHERE passes a null expression, which checkAndCollectWhereField rejects, so
     * unconditional deletes never qualify.
     */
    void preprocessingDelete(SQLDeleteStatement deleteStatement, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            SQLExpr where = deleteStatement.getWhere();
            // 检测和收集conditionFiled
            HighBatchUtil.checkAndCollectWhereField(where, communication);
        }
    }

    /**
     * 列定义约束检查，插入字段列表和约束字段列表需要都在数据库字段列表内
     *
     * @param columns          数据库表字段列表
     * @param communication    通讯
     */
    public void columnDefinitionCheck(List<Column> columns, HighBatchResult communication) {
        if (!communication.isHighBatch()) {
            return;
        }
        if (columns == null || columns.size() == 0) {
            communication.getFailedMsg().append("The database table column is NULL").append(System.lineSeparator());
            communication.setHighBatch(false);
            return;
        }
        // Column names are keyed in lower case with the English locale, so field matching ignores
        // case: field Id matches column id. If two columns differ only by case, the later one
        // wins.
        Map<String, Column> columnMap = new HashMap<>(10);
        for (Column column : columns) {
            columnMap.put(column.getColumnName().toLowerCase(Locale.ENGLISH), column);
        }
        // 检查updateField列表
        List<Column> coldefList = new ArrayList<>(10);
        // Column definitions are gathered in parameter order, with SET or insert fields first and
        // WHERE fields after, and the loop stops at the first unknown field.
        for (String field : communication.getFieldList()) {
            Column column = columnMap.get(field.toLowerCase(Locale.ENGLISH));
            if (null == column) {
                communication.getFailedMsg().append("Column '").append(field).append("' does not exist in table '")
                        .append(communication.getTable()).append("'").append(System.lineSeparator());
                communication.setHighBatch(false);
                break;
            }
            coldefList.add(column);
        }
        if (communication.isHighBatch()) {
            // 检查conditionField列表
            for (String field : communication.getConditionFieldList()) {
                Column column = columnMap.get(field.toLowerCase(Locale.ENGLISH));
                if (null == column) {
                    communication.getFailedMsg().append("Column '").append(field).append("' does not exist in table '")
                            .append(communication.getTable()).append("'").append(System.lineSeparator());
                    communication.setHighBatch(false);
                    break;
                }
                coldefList.add(column);
            }
        }
        // coldefList is stored even after a failure, and then holds only the columns matched
        // before the unknown one.
        communication.setColdefList(coldefList);
    }

    /**
     * 获取高速批量参数
     *
     * @param communication        通信
     * @param indexFields          索引字段
     */
    public void generalBatchSqlInfo(HighBatchResult communication, String indexFields) {
        // Nothing is generated once an earlier check has failed; batch info is built before the
        // batch SQL for the recorded table.
        if (communication.isHighBatch()) {
            //pgsql
            PostgreSqlHighBatch.instance.generalPgSqlBatchInfo(communication, indexFields);
            PostgreSqlHighBatch.instance.generalBatchSql(communication, communication.getTable());
        }
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParamsList() {
        return paramsList;
    }

    public SQLStatement getStmt() {
        return stmt;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
