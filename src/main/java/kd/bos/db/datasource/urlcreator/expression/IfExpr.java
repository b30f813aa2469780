/*
 * Runs its statement only when the test expression yields true.
 */
package kd.bos.db.datasource.urlcreator.expression;

/**
 * if语句的描述
 * */
public class IfExpr implements Expr {
    private final String test;
    private final Expr statement;

    public IfExpr(String test, Expr statement) {
        if (test == null || test.trim().isEmpty()) {
            throw new IllegalArgumentException("test can not be null or empty");
        }
        this.test = test;
        this.statement = statement;
    }

    @Override
    public void exec(ExprEvaluation evaluation, StringBuilder result) {
        // A null result counts as false, so the body is skipped instead of failing.
        Boolean testResult = evaluation.eval(test, Boolean.class);
        if (testResult == null || !testResult) {
            return;
        }
        if (statement != null) {
            statement.exec(evaluation, result);
        }
    }
}
