// Stand-in for the platform's liveness probe: a touch records nothing here.
package kd.bos.api;

public class Probe {

    public static void touch(String name) {
    }
}
