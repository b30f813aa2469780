package kd.bos.db.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Reads the column definitions of a table from the catalogue of the route's database.
 */
public interface IMeta {

    /**
     * The columns of the table in the current schema, in column order; empty when it has none.
     */
    List<Column> queryColumns(DBRoute dbRoute, String table);
}
