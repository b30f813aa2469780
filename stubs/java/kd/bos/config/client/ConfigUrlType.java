// Stand-in for the platform's configuration source types: only ZooKeeper is known here.
package kd.bos.config.client;

public enum ConfigUrlType {
    zookeeper
}
