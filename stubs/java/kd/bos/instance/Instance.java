// Stand-in for the platform's node identity: instance id and cluster name from system properties.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instanceId", ManagementFactory.getRuntimeMXBean().getName());
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster1");
    }
}
