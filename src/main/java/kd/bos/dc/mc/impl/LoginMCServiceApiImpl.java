package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.MCKey;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.tenant.TenantInfo;

/**
 * Asks the management center's web server: /api/getTenants.do answers the list of tenants.
 */
public class LoginMCServiceApiImpl implements LoginMCService {

    private static final String API_TENANTS = "/api/getTenants.do";

    @SuppressWarnings("unchecked")
    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() {
        List<Map<String, Object>> tenants = (List<Map<String, Object>>) MCApiUtil.getMCAPIInfo(API_TENANTS, true, null, new HashMap<>());
        List<TenantInfo> result = new ArrayList<>();
        if (tenants != null) {
            for (Map<String, Object> tenant : tenants) {
                result.add(new TenantInfo(String.valueOf(tenant.get(MCKey.KEY_TENANT_NUMBER))));
            }
        }
        return result;
    }
}
