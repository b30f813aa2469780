/*
 * Runs a sequence of expressions in order against the same evaluation, each appending to the same
 * builder.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.ArrayList;
import java.util.List;

public class ListExpr implements Expr {
    private final List<Expr> exprList;

    public ListExpr(List<Expr> exprList) {
        // Copies the list and drops nulls, so later changes to the caller's list don't affect it
        // and nodes the tree builder didn't recognize are skipped.
        this.exprList = new ArrayList<>(exprList.size());
        for (Expr expr : exprList) {
            if (expr == null) {
                continue;
            }
            this.exprList.add(expr);
        }
    }

    @Override
    public void exec(ExprEvaluation evaluation, StringBuilder result) {
        for (Expr expr : exprList) {
            if (expr == null) {
                continue;
            }
            expr.exec(evaluation, result);
        }
    }
}
