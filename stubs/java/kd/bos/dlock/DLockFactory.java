// Stand-in for the platform's distributed lock factory: hands out in-process locks by key.
package kd.bos.dlock;

public class DLockFactory {

    private static final DLockFactory manager = new DLockFactory();

    public static DLockFactory getDLockerManager(DLockType type) {
        return manager;
    }

    public DLock createLock(String key, String description, boolean reentrant) {
        return DLock.create(key);
    }
}
