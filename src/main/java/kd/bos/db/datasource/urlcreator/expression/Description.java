/*
 * Pairs one before-execution handle with the statements of a data source description, which are
 * looked up by statement id.
 */
package kd.bos.db.datasource.urlcreator.expression;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 数据源描述
 * */
public class Description {
    private final BeforeExecutionHandle beforeExecutionHandle;
    private final ImmutableMap<String, Expr> stmtMap;

    public Description(BeforeExecutionHandle beforeExecutionHandle, Map<String, Expr> stmtMap) {
        this.beforeExecutionHandle = beforeExecutionHandle;
        // Copied into an immutable map, so later changes to the caller's map don't reach this
        // description.
        this.stmtMap = ImmutableMap.copyOf(stmtMap);
    }

    /**
     * Returns a new Execution on each call, all sharing the same handle; an unknown id gives null.
     */
    public Execution getExecutionById(String id) {
        if (stmtMap.containsKey(id)) {
            return new Execution(beforeExecutionHandle, stmtMap.get(id));
        }
        return null;
    }
}
