package kd.bos.db.extract;

import java.io.Serializable;
import java.sql.ResultSet;

/**
 * One query split out of a SQL by DB.extractQuery, run later on its own route.
 */
public interface ExtractQuery extends Serializable {

    /**
     * Runs the query. Closing the returned result set also releases its statement and connection.
     */
    ResultSet query();
}
