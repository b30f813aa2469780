/*
 * Gets MySQL primary-key columns in index order. It first runs the generic MySQL
 * information_schema query, which has no ORDER BY. Only when that returns two or more columns does
 * it re-read the key with SHOW INDEXES and sort by Seq_in_index.
 */
package kd.bos.db.adaptation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.exception.KDExceptionKit;

public class MySQLPrimaryKeyInfoQuery implements PrimaryKeyInfoQuery {

    private static final String getPrimaryIndexFieldsSql =
            "/*dialect*/show indexes from %s where Key_name = 'PRIMARY'";

    @Override
    public List<String> getPrimaryKeys(DBRoute dbRoute, String table) {
        DialectPrimaryKeyInfoQuery defaultInstance = new DialectPrimaryKeyInfoQuery(DBType.MySQL);
        List<String> primaryKeys = defaultInstance.getPrimaryKeys(dbRoute, table);
        // Zero or one column needs no ordering: for a key ["fid"] the second query is skipped.
        if (primaryKeys.size() <= 1) {
            return primaryKeys;
        }
        // The table name is inserted as given, with no quoting and no case change.
        String sql = String.format(getPrimaryIndexFieldsSql, table);
        try (DataSet ds = DB.queryDataSet("getPrimaryKeys", dbRoute, sql)
                .orderBy(new String[] {"Seq_in_index"})) {
            List<String> ret = new ArrayList<>(1);
            while (ds.hasNext()) {
                Row row = ds.next();
                ret.add(row.getString("Column_name"));
            }
            return ret;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

}
