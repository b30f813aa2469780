/*
 * Routes data source lifecycle messages to a separate "DataSourceChanged" log at info level.
 */
package kd.bos.db.datasource;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the creating, replacing and closing of data sources.
 */
public class DataSourceChangedLogger {

    private static final Log log = LogFactory.getLog("DataSourceChanged");

    public static void log(String msg) {
        log.info(msg);
    }
}
