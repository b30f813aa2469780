/*
 * lower keeps null as null and uses the English locale, so results do not vary with the JVM
 * default locale; systemProperty falls back to the default when the key is unset.
 */
package kd.bos.db.datasource.urlcreator.expression;

import java.util.Locale;

/**
 * Static functions the data source descriptions call by name, e.g. lower(tenantId).
 */
public class ExprExtFunctions {

    public static String lower(String value) {
        return value == null ? null : value.toLowerCase(Locale.ENGLISH);
    }

    public static String systemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
