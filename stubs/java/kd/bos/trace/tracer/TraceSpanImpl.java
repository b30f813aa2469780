// Stand-in for the platform's recording span. Tracing is off here, so no span of this kind is made.
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;
import kd.bos.util.LRUCacheMap;

public abstract class TraceSpanImpl implements TraceSpan {

    public abstract long getCost();

    public abstract String getType();

    public abstract LRUCacheMap<String, LRUCacheMap<String, Integer>> getTreeCostMap();
}
