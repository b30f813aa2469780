// Stand-in for the platform's multi-language resources: the default text, formatted with the args.
package kd.bos.bundle;

public class Resources {

    public static String get(String project, String key, String defaultText, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
