/*
 * Static checks that walk the druid AST of one INSERT, UPDATE or DELETE and either collect column
 * names into a HighBatchResult or flag it as not high batch with a message. Every public check
 * does nothing once the result is already flagged, so a caller can chain them and read a single
 * verdict. The WHERE and SET checks accept only plain columns compared or assigned with = to a
 * bare ? placeholder, with AND as the only connective. The insert checks accept one VALUES row of
 * placeholders.
 */
package kd.bos.db.highbatch;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.highbatch.HighBatchResult;

public class HighBatchUtil {

    //==========================================以下为检查和获取SQL内的信息==================================================
    public static void checkAndCollectWhereField(SQLExpr where, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            // A null WHERE, or an expression that is not a binary node, fails here, so a DELETE or
            // UPDATE without WHERE never qualifies.
            if (where instanceof SQLBinaryOpExpr) {
                SQLBinaryOperator operator = ((SQLBinaryOpExpr) where).getOperator();
                SQLExpr left = ((SQLBinaryOpExpr) where).getLeft();
                SQLExpr right = ((SQLBinaryOpExpr) where).getRight();
                // a = ? AND b = ? parses as an AND node whose two sides are = nodes. Each side is
                // walked in turn, and the right-hand call does nothing once the left one has
                // failed.
                if (left instanceof SQLBinaryOpExpr) {
                    if (operator != SQLBinaryOperator.BooleanAnd) {
                        communication.setHighBatch(false);
                        communication.getFailedMsg().append("Only the `AND` logical operator is supported for WHERE clause conditions. ").append(System.lineSeparator());
                        return;
                    }
                    checkAndCollectWhereField(left, communication);
                    checkAndCollectWhereField(right, communication);

                } else if (left instanceof SQLIdentifierExpr) {
                    if (operator != SQLBinaryOperator.Equality) {
                        communication.setHighBatch(false);
                        communication.getFailedMsg().append("Only the `=` comparison operator is supported for WHERE clause conditions. ").append(System.lineSeparator());
                        return;
                    }
                    if (right instanceof SQLVariantRefExpr) {
                        if (checkVariantRefExpr((SQLVariantRefExpr) right, communication)) {
                            String fieldName = ((SQLIdentifierExpr) left).getName();
                            // Names are appended in left-to-right WHERE order, because the left
                            // side is always walked before the right.
                            communication.getConditionFieldList().add(fieldName);
                        }
                    } else {
                        communication.setHighBatch(false);
                        communication.getFailedMsg().append("Only parameterized operations are supported for SQL execution. ").append(System.lineSeparator());
                    }
                } else {
                    communication.setHighBatch(false);
                    communication.getFailedMsg().append("Only the `AND` logical operator and the `=` comparison operator is supported for WHERE clause conditions. ").append(System.lineSeparator());
                    return;
                }
            } else {
                communication.setHighBatch(false);
                communication.getFailedMsg().append("Only the `AND` logical operator and the `=` comparison operator is supported for WHERE clause conditions. ").append(System.lineSeparator());
                return;
            }
        }
    }

    public static void checkAndCollectUpdateField(List<SQLUpdateSetItem> updateSetItems, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            List<String> updateFieldList = new ArrayList<>(10);
            // A SET value that is not a placeholder, such as a = a + 1, stops the loop at once
            // without storing the collected names. A named variable is flagged, but the loop
            // carries on.
            for (SQLUpdateSetItem item : updateSetItems) {
                SQLExpr column = item.getColumn();
                SQLExpr value = item.getValue();
                // 判断字段的类型
                if (checkFieldColumnType(column, communication)) {
                    String name = ((SQLIdentifierExpr) column).getName();
                    updateFieldList.add(name);
                    if (value instanceof SQLVariantRefExpr) {
                        // 判断是否参数化操作
                        checkVariantRefExpr((SQLVariantRefExpr) value, communication);
                        continue;
                    }
                    communication.getFailedMsg().append("Only parameterized operations are supported for SQL execution. ").append(System.lineSeparator());
                    communication.setHighBatch(false);
                    return;
                }
            }
            communication.setFieldList(updateFieldList);
        }
    }

    public static void checkAndCollectInsertField(SQLInsertStatement insertStatement, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            List<SQLExpr> columns = insertStatement.getColumns();
            List<String> insertFieldList = new ArrayList<>(10);
            // Column names keep the order of the INSERT column list, and the values in each
            // parameter row are counted against this list.
            for (SQLExpr expr : columns) {
                if (checkFieldColumnType(expr, communication)) {
                    String name = ((SQLIdentifierExpr) expr).getName();
                    insertFieldList.add(name);
                }
            }
            communication.setFieldList(insertFieldList);
        }
    }

    public static void checkInsertValues(SQLInsertStatement insertStatement, HighBatchResult communication) {
        if (communication.isHighBatch()) {
            List<SQLInsertStatement.ValuesClause> valuesList = insertStatement.getValuesList();
            // A multi-row VALUES (?, ?), (?, ?) is refused.
            if (valuesList.size() != 1) {
                communication.getFailedMsg().append("Only single row insert is supported. ").append(System.lineSeparator());
                communication.setHighBatch(false);
            } else {
                List<SQLExpr> values = insertStatement.getValues().getValues();
                List<String> questionMarkList = new ArrayList<>(10);
                // Each value must be a ? placeholder; the first value that is not one ends the
                // scan, but the placeholders found before it are still stored. For VALUES (?, ?,
                // ?), the list holds three "?" entries, whose count preprocessingInsert compares
                // with the columns.
                for (SQLExpr expr : values) {
                    if (!(expr instanceof SQLVariantRefExpr)) {
                        communication.getFailedMsg().append("Only parameterized operations are supported for SQL execution. ").append(System.lineSeparator());
                        communication.setHighBatch(false);
                        break;
                    }
                    if (checkVariantRefExpr((SQLVariantRefExpr) expr, communication)) {
                        questionMarkList.add(((SQLVariantRefExpr) expr).getName());
                    }
                }
                communication.setFieldList(questionMarkList);
            }
        }
    }

    /**
     * Builds a hash set from the shorter list and scans the longer one, so the cost is linear in
     * both; with equal sizes, list1 is hashed. Matching is exact and case-sensitive: [a, b] and
     * [id, a] overlap, but [A] and [a] do not.
     */
    public static boolean checkDuplicateBySet(List<String> list1, List<String> list2) {
        List<String> lessList = list1.size() > list2.size() ? list2 : list1;
        List<String> largeList = list1.size() > list2.size() ? list1 : list2;
        Set<String> set = new HashSet<>(lessList);
        for (String item : largeList) {
            if (set.contains(item)) {
                return true;
            }
        }
        return false;
    }

    //==========================================以下为辅助函数==================================================

    static boolean checkVariantRefExpr(SQLVariantRefExpr variantRefExpr, HighBatchResult communication) {
        // Only the anonymous ? placeholder passes; a variable reference with any other name sets
        // the failure and returns false.
        String name = variantRefExpr.getName();
        if (!name.equals("?")) {
            communication.setHighBatch(false);
            communication.getFailedMsg().append("Only parameterized operations are supported for SQL execution. ").append(System.lineSeparator());
            return false;
        }
        return true;
    }

    static boolean checkFieldColumnType(SQLExpr column, HighBatchResult communication) {
        // Only an unqualified identifier counts as a column, and callers rely on this check before
        // casting to SQLIdentifierExpr.
        if (column instanceof SQLIdentifierExpr) {
            return true;
        } else {
            communication.getFailedMsg().append("column type not supported:").append(column.toString()).append(System.lineSeparator());
            communication.setHighBatch(false);
            return false;
        }
    }

}
