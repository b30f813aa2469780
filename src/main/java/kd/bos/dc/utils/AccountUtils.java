/*
 * Turns the JSON account data stored for a tenant into Account objects. Each map is converted by
 * MCApiUtil.getAccount and then stamped with the tenant number.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class AccountUtils {

    /**
     * The accounts of a tenant as last seen in its data (TenantListenerManager.getTenantData), so
     * they are still known after the tenant has left the configuration. None when no data was seen.
     */
    @SuppressWarnings("unchecked")
    public static List<Account> getAllAccounts(String tenantNumber) {
        List<Account> accounts = new ArrayList<>();
        String data = TenantListenerManager.getTenantData(tenantNumber);
        // When no data is stored, an empty list is returned.
        if (StringUtils.isEmpty(data)) {
            return accounts;
        }
        List<Map<String, Object>> maps;
        try {
            // The data must be a JSON array of objects; a parse failure becomes a KDException with
            // the JSON parsing error code and the tenant number.
            maps = (List<Map<String, Object>>) JSONUtils.cast(data, ArrayList.class, HashMap.class);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.jSONParsing, "tenant " + tenantNumber + ": " + e.getMessage());
        }
        for (Map<String, Object> map : maps) {
            Account account = MCApiUtil.getAccount(map);
            // Set after the conversion, so the given tenant number replaces any tenant id the
            // conversion put there.
            account.setTenantId(tenantNumber);
            accounts.add(account);
        }
        return accounts;
    }
}
