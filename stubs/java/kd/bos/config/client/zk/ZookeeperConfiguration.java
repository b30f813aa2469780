// Stand-in for the platform's ZooKeeper configuration: watches the children of a path and tells
// listeners of each child created or changed after watching began (key: child name, value: data).
package kd.bos.config.client.zk;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.EventType;

public class ZookeeperConfiguration {

    private final CuratorFramework client;
    private final String path;
    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> watched = ConcurrentHashMap.newKeySet();

    public ZookeeperConfiguration(String configUrl, String path) {
        this.client = ZKFactory.getZKClient(configUrl);
        this.path = path;
    }

    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        boolean first = listeners.isEmpty();
        listeners.add(listener);
        if (first) {
            try {
                try {
                    client.create().creatingParentsIfNeeded().forPath(path);
                } catch (KeeperException.NodeExistsException e) {
                    // already there
                }
                watchChildren(false);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot watch " + path + ": " + e.getMessage(), e);
            }
        }
    }

    private void watchChildren(boolean fire) throws Exception {
        CuratorWatcher again = event -> {
            if (event.getType() == EventType.NodeChildrenChanged) {
                watchChildren(true);
            }
        };
        for (String child : client.getChildren().usingWatcher(again).forPath(path)) {
            if (watched.add(child)) {
                watchData(child, fire);
            }
        }
    }

    private void watchData(String child, boolean fire) throws Exception {
        CuratorWatcher again = event -> {
            if (event.getType() == EventType.NodeDataChanged) {
                watchData(child, true);
            } else if (event.getType() == EventType.NodeDeleted) {
                watched.remove(child);
            }
        };
        byte[] data;
        try {
            data = client.getData().usingWatcher(again).forPath(path + "/" + child);
        } catch (KeeperException.NoNodeException e) {
            watched.remove(child);
            return;
        }
        if (fire) {
            String value = data == null ? null : new String(data, StandardCharsets.UTF_8);
            for (ConfigurationChangeListener l : listeners) {
                l.onChange(child, value);
            }
        }
    }
}
