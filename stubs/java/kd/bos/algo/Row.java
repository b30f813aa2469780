// Stand-in for the platform's data set row: values read by column index (0-based) or name.
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public String getString(String name) {
        return getString(rowMeta.getFieldIndex(name));
    }
}
