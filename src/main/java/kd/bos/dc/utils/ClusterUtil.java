/*
 * Answers which cluster's data centers to use by returning the running instance's cluster name.
 */
package kd.bos.dc.utils;

import kd.bos.instance.Instance;

public class ClusterUtil {

    /**
     * The name of the cluster whose data centers (accounts) this node uses: its own cluster.
     */
    public static String getClusterNameForUsingDataCenter() {
        return Instance.getClusterName();
    }
}
