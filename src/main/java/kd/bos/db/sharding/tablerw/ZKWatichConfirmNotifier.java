/*
 * Holds the result of a confirmation round: whether all nodes confirmed, and the sets of nodes
 * that did and did not.
 */
package kd.bos.db.sharding.tablerw;

import java.util.Set;

/**
 * Which nodes confirmed a fired table read/write value and which did not.
 */
public class ZKWatichConfirmNotifier {
    private final boolean confirmAll;
    private final Set<String> hasNotifier;
    private final Set<String> tobeNotifier;

    /**
     * The sets are kept as given, not copied.
     */
    public ZKWatichConfirmNotifier(boolean confirmAll, Set<String> hasNotifier, Set<String> tobeNotifier) {
        this.confirmAll = confirmAll;
        this.hasNotifier = hasNotifier;
        this.tobeNotifier = tobeNotifier;
    }

    public boolean isConfirmAll() {
        return confirmAll;
    }

    public Set<String> getHasNotifier() {
        return hasNotifier;
    }

    public Set<String> getTobeNotifier() {
        return tobeNotifier;
    }
}
