// Stand-in for the platform's distributed lock kinds: in-process every kind locks the same way.
package kd.bos.dlock;

public enum DLockType {
    redis, zookeeper
}
