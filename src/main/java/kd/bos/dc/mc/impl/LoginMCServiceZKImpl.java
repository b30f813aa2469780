/*
 * Builds the tenant list from the JSON text under mc.tenant.ids, one TenantInfo per element,
 * keeping only each element's tenant number.
 */
package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.MCKey;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Reads the tenants from the configuration key mc.tenant.ids, the JSON list of tenants that the
 * management center keeps in ZooKeeper.
 */
public class LoginMCServiceZKImpl implements LoginMCService {

    @SuppressWarnings("unchecked")
    @Override
    public List<TenantInfo> getWholeTenantsByCurrentEnv() throws Exception {
        List<TenantInfo> result = new ArrayList<>();
        String ids = ConfigurationUtil.getString("mc.tenant.ids");
        // A missing or empty key gives an empty list, not an error.
        if (StringUtils.isEmpty(ids)) {
            return result;
        }
        // Parses the text as a list of maps; a malformed value leaves as the parse exception
        // through the throws clause.
        for (Map<String, Object> tenant : (List<Map<String, Object>>) JSONUtils.cast(ids, ArrayList.class, HashMap.class)) {
            // String.valueOf turns a missing tenant number into the text "null" rather than a null
            // id.
            result.add(new TenantInfo(String.valueOf(tenant.get(MCKey.KEY_TENANT_NUMBER))));
        }
        return result;
    }
}
