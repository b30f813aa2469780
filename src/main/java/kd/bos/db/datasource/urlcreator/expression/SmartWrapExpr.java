/*
 * Renders its child expressions into a scratch buffer and emits that output wrapped in the open
 * and close strings only when it is non-empty, so a segment vanishes together with its delimiters.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;

/**
 * 根据子表达式的结果决定是否输出
 */
public class SmartWrapExpr implements Expr{

    private final String open;
    private final String close;
    private final List<Expr> children;

    public SmartWrapExpr(String open, String close, List<Expr> children) {
        this.open = open;
        this.close = close;
        this.children = new ArrayList<>(children.size());
        for (Expr expr : children) {
            // Null children are dropped here so exec can call each one without checks.
            if(expr != null){
                this.children.add(expr);
            }
        }
    }

    @Override
    public void exec(ExprEvaluation evaluation, StringBuilder result) {

        StringBuilder childResult = new StringBuilder();
        for (Expr child : children) {
            child.exec(evaluation, childResult);
        }

        // With open "(", close ")" and children yielding "a,b", the result gets "(a,b)"; children
        // yielding "" append nothing.
        if(!StringUtils.isEmpty(childResult.toString())){
            if(open != null){
                result.append(open);
            }
            result.append(childResult);
            if(close != null){
                result.append(close);
            }
        }

    }
}
