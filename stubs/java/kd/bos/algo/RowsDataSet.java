// Stand-in implementation of DataSet over an iterator of rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class RowsDataSet implements DataSet {

    private final RowMeta rowMeta;
    private final Iterator<Row> rows;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean closed;

    RowsDataSet(RowMeta rowMeta, Iterator<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Row> list = new ArrayList<>();
        while (hasNext()) {
            list.add(next());
        }
        close();
        Comparator<Row> cmp = (a, b) -> 0;
        for (String f : fields) {
            int i = rowMeta.getFieldIndex(f);
            cmp = cmp.thenComparing(r -> (Comparable) r.get(i), Comparator.nullsFirst(Comparator.naturalOrder()));
        }
        list.sort(cmp);
        return new RowsDataSet(rowMeta, list.iterator());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Runs the listeners once; a second close does nothing.
     */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            for (Listener l : listeners) {
                l.afterClosed();
            }
        }
    }
}
