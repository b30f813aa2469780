// Stand-in for the platform's sharding engine module (XDB): collects the temp tables of one DB
// call so the caller can release them.
package kd.bos.xdb.temptable.facade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TemptableFacadeContext implements AutoCloseable {
    private final List<TemptableFacade> tableList = new ArrayList<>();

    public void addAll(Collection<TemptableFacade> tables) {
        tableList.addAll(tables);
    }

    public List<TemptableFacade> getTableList() {
        return tableList;
    }

    /**
     * Ends the context. The tables stay listed: the caller releases them, possibly later (a
     * DataSet releases them when it is closed).
     */
    @Override
    public void close() {
    }
}
