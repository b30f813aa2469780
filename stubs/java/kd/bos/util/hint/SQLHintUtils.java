// Stand-in for the platform's SQL hint helper.
package kd.bos.util.hint;

public class SQLHintUtils {

    public static String getSQLHints() {
        return SQLHintContext.getHints();
    }
}
