/*
 * One node of a statement tree; it appends its output to the shared builder.
 */
package kd.bos.db.datasource.urlcreator.expression;

public interface Expr {
    void exec(ExprEvaluation evaluation, StringBuilder result);
}
