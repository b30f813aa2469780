// Stand-in for the platform's sharding engine module (XDB): its metrics collector. Metrics are
// not collected (lightest form of a monitoring hook).
package kd.bos.xdb.xpm.metrics.collector;

public final class MetricsCollector implements AutoCloseable {

    private MetricsCollector() {
    }

    public static MetricsCollector createCollector() {
        return new MetricsCollector();
    }

    @Override
    public void close() {
    }
}
