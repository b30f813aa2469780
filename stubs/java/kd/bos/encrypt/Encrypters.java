// Stand-in for the platform's encryption helper: values are plain and pass through unchanged.
package kd.bos.encrypt;

public class Encrypters {

    public static boolean isEncrypted(String value) {
        return false;
    }

    public static String decode(String value) {
        return value;
    }
}
