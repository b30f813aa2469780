package kd.bos.db;

/**
 * Marker for the extended handler form. DBImpl runs it as a plain handler; XDBImpl refuses it.
 */
public interface ExResultSetHandler<T> extends ResultSetHandler<T> {
}
