// Stand-in for the platform's cache HA policy: an in-process cache has no replicas, so the
// switches are not kept.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean readFromSlave, boolean writeToSlave) {
    }
}
