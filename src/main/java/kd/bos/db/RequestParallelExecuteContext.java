package kd.bos.db;

/**
 * Per-statement context handed to the XDB engine's ExtContext for statements it may run in
 * parallel on behalf of one request.
 */
final class RequestParallelExecuteContext {
}
