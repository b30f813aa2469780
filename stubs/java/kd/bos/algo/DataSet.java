// Stand-in for the platform's data set: rows read one by one; closing runs the listeners.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

    boolean hasNext();

    Row next();

    /**
     * Reads the remaining rows, closes this data set and gives them sorted ascending by the
     * named fields, nulls first.
     */
    DataSet orderBy(String[] fields);

    void addListener(Listener listener);

    @Override
    void close();

    interface Listener {
        void afterClosed();
    }
}
