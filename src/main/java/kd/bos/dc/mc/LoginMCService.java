/*
 * Entry point for reading the management center's tenants: create() always builds the
 * configuration-based implementation, whose getWholeTenantsByCurrentEnv lists the tenants.
 */
package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.tenant.TenantInfo;

/**
 * Reads the management center's data from the configuration (mc.tenant.ids, as
 * TenantListenerManager reads it).
 */
public interface LoginMCService {

    static LoginMCService create() {
        return new LoginMCServiceZKImpl();
    }

    /**
     * All tenants of the current environment, each with its tenant number as id.
     */
    List<TenantInfo> getWholeTenantsByCurrentEnv() throws Exception;
}
