/*
 * A query passes its open result set to handle and returns whatever handle returns.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Turns the result set of a query into the caller's result. The result set is closed by DB after
 * handle returns.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
