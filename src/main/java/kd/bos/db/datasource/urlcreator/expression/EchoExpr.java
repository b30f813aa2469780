/*
 * Appends the string result of an expression to the output.
 */
package kd.bos.db.datasource.urlcreator.expression;

/**
 * 回显语句
 * */
public class EchoExpr implements Expr {
    private final String value;

    public EchoExpr(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("value can not be null or empty");
        }
        this.value = value;
    }

    @Override
    public void exec(ExprEvaluation evaluation, StringBuilder result) {
        // The text is evaluated as an expression, not copied as is; a null result appends nothing.
        String str = evaluation.eval(value, String.class);
        if (str != null) {
            result.append(str);
        }
    }
}
