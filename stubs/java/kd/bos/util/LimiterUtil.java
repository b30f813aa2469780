// Stand-in for the platform's limiter helpers: this library has no boot phase, so boot counts as finished.
package kd.bos.util;

public class LimiterUtil {

    public static boolean isSystemBootFinish() {
        return true;
    }
}
