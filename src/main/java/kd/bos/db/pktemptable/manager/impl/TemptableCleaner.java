/*
 * Each method walks every table and calls PKTempTableService by name, logging a failure and going
 * on with the next table. cleanData must run before clean, because the service deletes rows only
 * for tables still in use and release takes them out of use.
 */
package kd.bos.db.pktemptable.manager.impl;

import java.util.List;

import kd.bos.db.pktemptable.service.PKTempTableService;
import kd.bos.db.tx.TX;
import kd.bos.xdb.temptable.facade.TemptableFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releases the PK temp tables of one statement: cleanData deletes their rows, clean returns or
 * drops the tables; inside a transaction clean runs when it has committed.
 */
public class TemptableCleaner implements TX.CommitListener {
    private static final Logger log = LoggerFactory.getLogger(TemptableCleaner.class);

    /**
     * Kept as passed, not copied; later changes the caller makes to the list show here.
     */
    private final List<TemptableFacade> tables;

    public TemptableCleaner(List<TemptableFacade> tables) {
        this.tables = tables;
    }

    /**
     * Deletes the rows the statement put into its tables. A failure is logged: the rows carry a
     * version no later use reads.
     */
    public void cleanData() {
        for (TemptableFacade table : tables) {
            try {
                PKTempTableService.cleanData(table.getTableName());
            } catch (Exception e) {
                // The warning logs only the message, not the stack trace.
                log.warn("Clean data of PKTempTable {} fail: {}", table, e.getMessage());
            }
        }
    }

    /**
     * Returns the tables to their pool or drops them. A failure is logged: the clear schedule
     * drops the table later.
     */
    public void clean() {
        for (TemptableFacade table : tables) {
            try {
                // Releasing a name no longer in use does nothing, so a second clean has no effect.
                PKTempTableService.release(table.getTableName());
            } catch (Exception e) {
                log.warn("Release PKTempTable {} fail: {}", table, e.getMessage());
            }
        }
    }

    @Override
    public void onCommitted() {
        clean();
    }
}
