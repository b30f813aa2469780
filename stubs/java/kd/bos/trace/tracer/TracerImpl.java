// Stand-in for the platform's tracer implementation: tracing is off, so no span is current.
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;

public class TracerImpl {

    public static TraceSpan getCurrent() {
        return null;
    }
}
