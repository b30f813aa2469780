/*
 * The contract each database operator fulfils for PK temp tables. Callers create a table, insert
 * ids tagged with a version, and delete rows by version to reuse it. They truncate or drop it when
 * done, and probe it with exist and validTable.
 */
package kd.bos.db.pktemptable.table;

import java.util.Collection;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.service.InnerPKTempTable;

/**
 * The statements one database type uses for PK temp tables. Each row holds an id (FID), an
 * optional generated key (FPKID) and the version of the use that wrote it (FVERSION).
 */
public interface PKTempTableOperator {

    void create(DBRoute route, InnerPKTempTable table);

    void drop(DBRoute route, InnerPKTempTable table);

    /**
     * Drops by name alone, for when no InnerPKTempTable is at hand.
     */
    void drop(DBRoute route, String name);

    void truncate(DBRoute route, InnerPKTempTable table);

    /**
     * Inserts the ids (no nulls) with the given version.
     */
    void insert(DBRoute route, InnerPKTempTable table, Collection<?> noNullValueSet, int version);

    /**
     * Deletes the rows of the given versions.
     *
     * @return the number of rows deleted
     */
    int delete(DBRoute route, InnerPKTempTable table, Set<Integer> deleteVersionList);

    /**
     * Reports whether the table exists. validTable instead reports whether a read of it succeeds.
     */
    boolean exist(DBRoute route, String tableName);

    /**
     * @return true when the table can be read
     */
    boolean validTable(DBRoute route, String tableName);
}
