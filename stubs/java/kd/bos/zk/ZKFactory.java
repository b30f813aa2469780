// Stand-in for the platform's ZooKeeper access: one started Curator client per connect string.
// A config URL is "host:port[,host:port...][/root]"; the client connects to the hosts, and the
// root is given by getZkRootPath.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String configUrl) {
        int slash = configUrl.indexOf('/');
        String hosts = slash < 0 ? configUrl : configUrl.substring(0, slash);
        return CLIENTS.computeIfAbsent(hosts, h -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(h, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }

    /**
     * The root path of the URL, ending with "/": "h:2181/kd" gives "/kd/", "h:2181" gives "/".
     */
    public static String getZkRootPath(String configUrl) {
        int slash = configUrl == null ? -1 : configUrl.indexOf('/');
        if (slash < 0) {
            return "/";
        }
        String root = configUrl.substring(slash);
        return root.endsWith("/") ? root : root + "/";
    }
}
