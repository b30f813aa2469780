/*
 * Checks that a pooled connection for an account from MCDBUtil answers queries, and that removing
 * the account's data source ends its server-side connection. Direct connections to the test
 * database set up t_mc_db and look up the connection id in information_schema.processlist.
 */
package kd.bos.dc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

import org.junit.jupiter.api.Test;

class MCDBUtilTest {

    private static final String DRIVER = "org.mariadb.jdbc.Driver";
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/t_mc_db";
    private static final String TEST_URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

    /**
     * Binds params from index 1 and returns the first column of the first row, or -1 if there is
     * no row.
     */
    private static long first(Connection con, String sql, Object... params) throws Exception {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /**
     * Uses a direct connection outside the pool and counts processlist rows with the id; a count
     * above 0 means the server still holds that connection.
     */
    private static boolean alive(long id) throws Exception {
        try (Connection con = MCDBUtil.getConnection(DRIVER, TEST_URL)) {
            return first(con, "select count(*) from information_schema.processlist where id = ?", id) > 0;
        }
    }

    @Test
    void poolAnswersAndIsClosedOnRemove() throws Exception {
        try (Connection con = MCDBUtil.getConnection(DRIVER, TEST_URL)) {
            con.createStatement().execute("drop database if exists t_mc_db");
            con.createStatement().execute("create database t_mc_db");
            // the pool's validation query reads the management center's table t_open_3rdapps
            con.createStatement().execute("create table t_mc_db.t_open_3rdapps as select 1 fid");
        }
        Account account = new Account();
        account.setAccountId("acc_mc_db");
        Properties p = MCDBUtil.getDBProperties(DRIVER, URL);
        p.setProperty("username", "root");
        p.setProperty("password", "");
        long id;
        try (Connection con = MCDBUtil.getConnection(account, p)) {
            assertEquals(1, first(con, "select 1"));
            id = first(con, "select connection_id()");
        }
        // The connection is still alive after close, so it went back to the pool instead of being
        // closed.
        assertTrue(alive(id));
        MCDBUtil.removeDataSouce("acc_mc_db");
        // The close may lag behind the call, so this polls up to 50 times at 100 ms, five seconds
        // in all.
        for (int i = 0; i < 50 && alive(id); i++) {
            Thread.sleep(100);
        }
        assertFalse(alive(id));
    }
}
