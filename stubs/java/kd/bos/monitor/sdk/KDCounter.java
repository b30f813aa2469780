// Stand-in for the platform's monitoring counter: there is no monitor to report to, so nothing is
// counted.
package kd.bos.monitor.sdk;

public class KDCounter {

    public static KDCounter build(String name, String description) {
        return new KDCounter();
    }

    public void inc() {
    }
}
