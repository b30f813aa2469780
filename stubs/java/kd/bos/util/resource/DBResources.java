// Stand-in for the database engine's resource texts: hands on to the bundle stand-in.
package kd.bos.util.resource;

import kd.bos.bundle.Resources;

public class DBResources {

    public static String getString(String text, String key, String project, Object... args) {
        return Resources.get(project, key, text, args);
    }
}
