/*
 * Watches a ZooKeeper path of the cluster and passes each change to the listeners registered under
 * its key. The static initializer starts the watch only when the config URL type is zookeeper and
 * the xdb.exclude.zk property is not true. In any other case ROOT_PATH stays empty and this class
 * never calls any listener, although observeChange still records them. Before a dispatch, the
 * listener list is copied under its lock, and an exception from one listener is logged without
 * stopping the rest.
 */
package kd.bos.db.sharding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.ConfigUrlType;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKEventDispatcher {

    private static final Logger log = LoggerFactory.getLogger(ZKEventDispatcher.class);

    /**
     * Maps each change key to its listeners. One key can have several listeners, and the same
     * listener added twice is called twice.
     */
    private static final ConcurrentHashMap<String, List<ConfigurationChangeListener>> map = new ConcurrentHashMap<>();

    /**
     * Stays an empty string unless initDispatcher runs.
     */
    private static String ROOT_PATH = "";

    public static final String DBENGINE_NODEPATH = "/dbengine/nodes";
    static {
        //排除zookeeper
        boolean excludeZk = !"zookeeper".equalsIgnoreCase(ConfigUtils.getConfigUrlType())
                || Boolean.getBoolean("xdb.exclude.zk");
        // The excludeZk flag is true for any non-ZooKeeper config source or when xdb.exclude.zk is
        // set, and in that case no watch is made.
        if(!excludeZk)
        {
            initDispatcher();
        }
    }

    private static void initDispatcher() {
        log.info("ZKEventDispatcher init ");
        String configUrl = SystemProperties.getWithEnv("configUrl");

        if (configUrl == null) {
            configUrl = SystemProperties.getWithEnv("configUrl");
        }

        String zkRootPath = "/";
        ConfigUrlType configUrlType = ConfigUtils.getConfigUrlTypeEnum();
        if (ConfigUrlType.zookeeper == configUrlType) {
            zkRootPath = ZKFactory.getZkRootPath(configUrl);
        }
        // The root path, the cluster name and the node path are joined with no separator added
        // between them.
        ROOT_PATH = zkRootPath + Instance.getClusterName() + DBENGINE_NODEPATH;

        ZookeeperConfiguration zkConfig = new ZookeeperConfiguration(configUrl, ROOT_PATH);
        // Each change reported for the watched path is logged and then dispatched by key.
        zkConfig.addConfigurationChangeListener(new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                log.info("ZKEventDispatcher onChange, key: " + key + "value: " + newValue);
                fireChanged(key, newValue);
            }
        });
        log.info("ZKEventDispatcher init success, watch:" + ROOT_PATH);
    }

    public static String getRootPath() {
        return ROOT_PATH;
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // computeIfAbsent creates the list for a key only once. Adding is done under the list's
        // lock because an ArrayList cannot take concurrent writes.
        List<ConfigurationChangeListener> list = map.computeIfAbsent(key, k -> new ArrayList<>(2));
        synchronized (list) {
            list.add(listener);
        }
    }

    private static void fireChanged(Object key, Object newValue) {
        // A key with no registered listeners is ignored.
        List<ConfigurationChangeListener> list = map.get(key);
        if (list != null) {
            List<ConfigurationChangeListener> copy;
            synchronized (list) {
                // The copy lets listeners run without holding the lock, so new listeners can
                // register during a dispatch without breaking the loop.
                copy = new ArrayList<>(list);
            }

            for (ConfigurationChangeListener l : copy) {
                try {
                    l.onChange(key, newValue);
                } catch (Exception t) {
                    log.error("ZKEventDispatcher ConfigurationChangeListener onChange error", t);
                }
            }
        }
    }
}
