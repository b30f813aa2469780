// Stand-in for the platform's data set row description: the columns in order, found by name
// without regard to case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            indexes.put(fields[i].getName().toLowerCase(Locale.ENGLISH), i);
        }
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldIndex(String name) {
        Integer i = indexes.get(name.toLowerCase(Locale.ENGLISH));
        if (i == null) {
            throw new IllegalArgumentException("No field " + name);
        }
        return i;
    }
}
