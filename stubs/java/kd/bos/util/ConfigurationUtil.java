// Stand-in for the platform's configuration centre: values come from system properties, or, when
// the configUrl system property names a ZooKeeper, from the cluster's common property nodes there
// (which win); changes of those nodes reach observeChange listeners.
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.zookeeper.KeeperException;

public class ConfigurationUtil {

    private static ZookeeperConfiguration zkConfig;

    public static String getString(String key) {
        if (ConfigUtils.getConfigUrlTypeEnum() != null) {
            try {
                byte[] data = ZKFactory.getZKClient(System.getProperty("configUrl")).getData()
                        .forPath(commonPath() + "/" + key);
                if (data != null) {
                    return new String(data, StandardCharsets.UTF_8);
                }
            } catch (KeeperException.NoNodeException e) {
                // not set there
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty(key);
    }

    /**
     * Hands the current value, or the default when it is not set, to the consumer at once.
     */
    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        String value = getString(key);
        consumer.accept(value == null ? defaultValue : value);
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        String value = getString(key);
        consumer.accept(value == null ? defaultValue : Boolean.parseBoolean(value.trim()));
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        String value = getString(key);
        consumer.accept(value == null ? defaultValue : Integer.parseInt(value.trim()));
    }

    /**
     * Without a ZooKeeper config source there are no change events, so the listener is never called.
     */
    public static synchronized void observeChange(String key, ConfigurationChangeListener listener) {
        if (ConfigUtils.getConfigUrlTypeEnum() == null) {
            return;
        }
        if (zkConfig == null) {
            zkConfig = new ZookeeperConfiguration(System.getProperty("configUrl"), commonPath());
        }
        zkConfig.addConfigurationChangeListener((k, v) -> {
            if (key.equals(k)) {
                listener.onChange(k, v);
            }
        });
    }

    private static String commonPath() {
        return ConfigUtils.getCommonPropertyPath(Instance.getClusterName());
    }
}
