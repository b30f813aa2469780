// Stand-in for the platform's data set engine: data sets over the rows of a ResultSet, read as
// they are asked for. The ResultSet is not closed here; its owner closes it.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.exception.SecureExceptionUtil;

public class Algo {

    private Algo() {
    }

    /**
     * The key names the caller's job; every key reads rows the same way.
     */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        return new RowsDataSet(rowMeta, new Iterator<Row>() {
            private Boolean ahead;

            @Override
            public boolean hasNext() {
                try {
                    if (ahead == null) {
                        ahead = rs.next();
                    }
                    return ahead;
                } catch (SQLException e) {
                    throw SecureExceptionUtil.wrapSQLException(e);
                }
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ahead = null;
                try {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = fields[i].getDataType() == DataType.StringType ? rs.getString(i + 1) : rs.getObject(i + 1);
                    }
                    return new Row(rowMeta, values);
                } catch (SQLException e) {
                    throw SecureExceptionUtil.wrapSQLException(e);
                }
            }
        });
    }
}
