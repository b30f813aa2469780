// Stand-in for the platform's configuration helpers: the source is ZooKeeper when the configUrl
// system property is set, otherwise there is none (null).
package kd.bos.config.client.util;

import kd.bos.config.client.ConfigUrlType;
import kd.bos.zk.ZKFactory;

public class ConfigUtils {

    public static ConfigUrlType getConfigUrlTypeEnum() {
        String url = System.getProperty("configUrl");
        return url == null || url.isEmpty() ? null : ConfigUrlType.zookeeper;
    }

    public static String getConfigUrlType() {
        ConfigUrlType type = getConfigUrlTypeEnum();
        return type == null ? null : type.name();
    }

    /**
     * The ZooKeeper path of a cluster's common properties: the config URL's root plus the cluster.
     */
    public static String getCommonPropertyPath(String clusterName) {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + clusterName;
    }
}
