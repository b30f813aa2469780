/*
 * The constructor does all the work, reading rows eagerly; the getters only return its results.
 */
package kd.bos.db;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * The first rows of a query read at once, and the rest as a DataSet still open on the result set.
 */
final class PeekingDataSet {
    private final List<Row> rows = new ArrayList<>();
    private final DataSet remaining;

    /**
     * Reads up to peekingSize rows. The remaining DataSet is null when no row is left.
     */
    PeekingDataSet(String algoKey, ResultSet rs, RowMeta rowMeta, int peekingSize) {
        DataSet ds = Algo.create(algoKey).createDataSet(rs, rowMeta);
        while (rows.size() < peekingSize && ds.hasNext()) {
            rows.add(ds.next());
        }
        // With peekingSize 10, a query of 4 rows or of exactly 10 rows leaves nothing, so the
        // remaining DataSet is null. A size of 0 reads no rows.
        remaining = ds.hasNext() ? ds : null;
    }

    List<Row> getRows() {
        return rows;
    }

    DataSet getRemaining() {
        return remaining;
    }
}
