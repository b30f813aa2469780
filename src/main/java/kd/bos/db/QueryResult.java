/*
 * Pairs a query's handled result with the resource still open for it, so a caller can return the
 * value now and close the statement and connection later.
 */
package kd.bos.db;

/**
 * The handled result of a query and, when the query was left open, the resource to close later.
 */
final class QueryResult<T> {
    private final T result;
    private final QueryResource resource;

    QueryResult(T result, QueryResource resource) {
        this.result = result;
        this.resource = resource;
    }

    T getResult() {
        return result;
    }

    /**
     * Null when the query already closed its statement and connection.
     */
    QueryResource getResource() {
        return resource;
    }
}
