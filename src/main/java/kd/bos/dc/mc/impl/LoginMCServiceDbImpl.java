package kd.bos.dc.mc.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.tenant.TenantInfo;

/**
 * Reads the tenants from the management center's database, named by the system properties
 * mc.db.driver and mc.db.url (the URL carries the user): the numbers in t_mc_tenant.fnumber.
 */
public class LoginMCServiceDbImpl implements LoginMCService {

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() throws Exception {
        List<TenantInfo> result = new ArrayList<>();
        try (Connection con = MCDBUtil.getConnection(System.getProperty("mc.db.driver"), System.getProperty("mc.db.url"));
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("select fnumber from t_mc_tenant")) {
            while (rs.next()) {
                result.add(new TenantInfo(rs.getString(1)));
            }
        }
        return result;
    }
}
