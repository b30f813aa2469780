// Stand-in for the platform's tenant parameters: values from system properties.
package kd.bos.tenant;

public class NewTenantParamUtils {

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
