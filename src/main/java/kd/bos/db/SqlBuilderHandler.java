/*
 * A callback that executes the rendered SQL text and parameters within the given trace span.
 */
package kd.bos.db;

import kd.bos.trace.TraceSpan;

/**
 * Runs the SQL text and parameters that a SqlBuilder produced.
 */
@FunctionalInterface
interface SqlBuilderHandler<R> {

    R handle(String sql, Object[] params, TraceSpan ts);
}
