// Stand-in for the platform's trace span: tracing is disabled, spans are no-op AutoCloseables.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    @Override
    void close();
}
