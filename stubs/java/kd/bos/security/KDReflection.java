// Stand-in for the platform's caller checks: reads the call stack; security is on with
// -Dsecurity.enable=true, and classes outside kd.bos count as customer classes.
package kd.bos.security;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class KDReflection {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    public static boolean isEnableSecurity() {
        return Boolean.getBoolean("security.enable");
    }

    /**
     * The first frame that is neither the class asking nor one of the given classes. Depth 0 is
     * the method that asks.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>... skipped) {
        List<StackWalker.StackFrame> frames = stack();
        List<Class<?>> skip = Arrays.asList(skipped);
        Class<?> asking = frames.get(0).getDeclaringClass();
        for (int i = 0; i < frames.size(); i++) {
            Class<?> c = frames.get(i).getDeclaringClass();
            if (c != asking && !skip.contains(c)) {
                return new KDCallerInfo(c, i);
            }
        }
        return new KDCallerInfo(asking, 0);
    }

    public static String getCallerMethodName(int depth) {
        List<StackWalker.StackFrame> frames = stack();
        return depth < frames.size() ? frames.get(depth).getMethodName() : "";
    }

    public static boolean isCustomerClass(Class<?> c) {
        return !c.getName().startsWith("kd.bos.");
    }

    public static SecurityException securityException(String message) {
        return new SecurityException(message);
    }

    /**
     * The frames from the method that called into this class outwards.
     */
    private static List<StackWalker.StackFrame> stack() {
        return WALKER.walk(s -> s.dropWhile(f -> f.getDeclaringClass() == KDReflection.class)
                .collect(Collectors.toList()));
    }
}
