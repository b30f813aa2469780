/*
 * Keeps a ReplicationDelayInfoManager refreshed: start updates it once on the caller's thread,
 * then a named daemon thread updates it after each pause until interrupted.
 */
package kd.bos.db.datasource;

/**
 * Queries the delay once when started, then every 5 seconds on a daemon thread.
 */
class ReplicationDelayInfoUpdateTask {

    private static final long INTERVAL_MILLIS = 5000L;

    private final ReplicationDelayInfoManager manager;

    ReplicationDelayInfoUpdateTask(ReplicationDelayInfoManager manager) {
        this.manager = manager;
    }

    void start() {
        // If this first update throws, start throws and no thread is started; each further start
        // call adds another thread.
        manager.update();
        Thread thread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                manager.update();
            }
        }, "replication-delay-update");
        thread.setDaemon(true);
        thread.start();
    }
}
