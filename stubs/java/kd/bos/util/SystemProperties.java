// Stand-in for the platform's system settings: a system property, else the environment variable.
package kd.bos.util;

public class SystemProperties {

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
