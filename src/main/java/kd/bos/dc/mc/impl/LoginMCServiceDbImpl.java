/*
 * Implementation whose only method always throws UnsupportedOperationException; the tenant list
 * comes from the configuration-based implementation instead.
 */
package kd.bos.dc.mc.impl;

import java.util.List;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.tenant.TenantInfo;

/**
 * Named by MCApiUtil's caller check. LoginMCService.create() never hands it out: the tenants are
 * read from the configuration (LoginMCServiceZKImpl).
 */
public class LoginMCServiceDbImpl implements LoginMCService {

    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        throw new UnsupportedOperationException("tenants are read from the configuration");
    }
}
