/*
 * Combines several pre-checks into one that passes only when every wrapped check passes, asking
 * them in the order given and stopping at the first refusal.
 */
package kd.bos.db.datasource;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ListReplicationDelayPreDetector implements ReplicationDelayPreDetector {
    private List<ReplicationDelayPreDetector> list;

    /**
     * A null varargs array leaves the list empty, so doDetect then returns true.
     */
    public ListReplicationDelayPreDetector(ReplicationDelayPreDetector... detectors) {
        list = Collections.emptyList();
        if (detectors != null) {
            list = Lists.newArrayList(detectors);
        }
    }

    @Override
    public boolean doDetect(DataSourceInfo master, DataSourceInfo slave) {
        for (ReplicationDelayPreDetector detector : list) {
            if (!detector.doDetect(master, slave)) {
                return false;
            }
        }
        return true;
    }
}
