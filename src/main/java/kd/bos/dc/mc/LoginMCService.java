package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.tenant.TenantInfo;

/**
 * Reads the management center's data. The system property mc.login.type chooses the way: "api"
 * (its web server at mc.server.url), "db" (its database) or, by default, the configuration
 * (mc.tenant.ids, as TenantListenerManager reads it).
 */
public interface LoginMCService {

    static LoginMCService create() {
        String type = System.getProperty("mc.login.type", "");
        if ("api".equalsIgnoreCase(type)) {
            return new LoginMCServiceApiImpl();
        }
        if ("db".equalsIgnoreCase(type)) {
            return new LoginMCServiceDbImpl();
        }
        return new LoginMCServiceZKImpl();
    }

    /**
     * All tenants of the current environment, each with its tenant number as id.
     */
    List<TenantInfo> getWholeTenantsByCurrentEnv() throws Exception;
}
