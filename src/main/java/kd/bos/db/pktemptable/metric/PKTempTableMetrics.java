/*
 * One process-wide instance collects named counters; counting is off until enableMetric(true), and
 * events counted while off are dropped, not kept for later.
 */
package kd.bos.db.pktemptable.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Counts of PK temp table events (tables created and dropped, ids inserted), kept while enabled.
 */
public final class PKTempTableMetrics {

    private static final PKTempTableMetrics DEFAULT = new PKTempTableMetrics();

    private final Map<String, LongAdder> counters = new ConcurrentHashMap<>();

    private volatile boolean enabled;

    public static PKTempTableMetrics getDefault() {
        return DEFAULT;
    }

    public void enableMetric(boolean enable) {
        this.enabled = enable;
    }

    /**
     * Adds n to the named counter when metrics are enabled.
     */
    public void count(String name, long n) {
        if (enabled) {
            // The counter is created once per name; LongAdder lets many threads add with little
            // contention.
            counters.computeIfAbsent(name, k -> new LongAdder()).add(n);
        }
    }

    public long get(String name) {
        LongAdder counter = counters.get(name);
        // An unknown name reads 0; e.g. count("insert", 3) twice while enabled reads 6.
        return counter == null ? 0 : counter.sum();
    }
}
