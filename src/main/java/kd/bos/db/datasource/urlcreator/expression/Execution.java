/*
 * Runs one statement: it binds the configured values into the parameter, then evaluates the
 * statement's expression tree against it into a string.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.Map;

/**
 * 执行, 是入口, 主要处理参数绑定和执行前处理
 * */
public class Execution {
    private final BeforeExecutionHandle beforeExecutionHandle;
    private final Expr expr;

    public Execution(BeforeExecutionHandle beforeExecutionHandle, Expr expr) {
        this.beforeExecutionHandle = beforeExecutionHandle;
        this.expr = expr;
    }

    /**
     * The parameter and extParameter must be non-null. Binding and afterBind run before the
     * evaluation is built, so expressions see the bound values; each extParameter entry becomes a
     * variable read as #name.
     */
    public String exec(Parameter parameter, Map<String, Object> extParameter) throws Exception {
        StringBuilder result = new StringBuilder();
        beforeExecutionHandle.bind(parameter);
        parameter.afterBind();
        ExprEvaluation exprEvaluation = new ExprEvaluation(parameter);
        if (!extParameter.isEmpty()) {
            extParameter.forEach(exprEvaluation::setVariable);
        }
        expr.exec(exprEvaluation, result);
        return result.toString();
    }
}
