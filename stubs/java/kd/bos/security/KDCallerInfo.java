// Stand-in for the platform's caller description: the calling class and its stack depth.
package kd.bos.security;

public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    public int getCallStackDepth() {
        return callStackDepth;
    }
}
