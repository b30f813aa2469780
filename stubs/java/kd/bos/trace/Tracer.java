// Stand-in for the platform's tracer: tracing is off, every span is the same no-op span.
package kd.bos.trace;

public class Tracer {

    private static final TraceSpan NONE = new TraceSpan() {
        @Override
        public void addTag(String key, String value) {
        }

        @Override
        public void close() {
        }
    };

    public static TraceSpan create(String type, String name) {
        return NONE;
    }

    public static boolean isTracing() {
        return false;
    }
}
