// Stand-in for the platform's trace switches: no type or tag is traced.
package kd.bos.trace;

public class TraceConfig {

    public static boolean isTypeEnable(String type) {
        return false;
    }

    public static boolean isTagEnable(String type, String tag) {
        return false;
    }
}
