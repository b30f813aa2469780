// Stand-in for the platform's string helpers.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * True for a non-empty string of decimal digits only.
     */
    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    public static boolean isNumericString(String s) {
        return isNumeric(s);
    }
}
