// Stand-in for the platform's sharding engine module (XDB): sends a watched value to the
// endpoints of the other nodes. The stand-in runs in one process and knows no other node, so the
// value reaches only the listeners this process's EndPointValueChangeService already told.
package kd.bos.xdb.endpoint;

public final class EndPointValueNotifier {

    private EndPointValueNotifier() {
    }

    public static void endPointFireChange(String key, String value) {
    }
}
