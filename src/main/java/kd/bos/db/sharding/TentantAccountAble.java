/*
 * Builds a tenant#account key from the request context of the current thread.
 */
package kd.bos.db.sharding;

import kd.bos.db.RequestContextInfo;

/**
 * Gives a key of the current tenant and account, so state can be kept apart per tenant/account.
 */
public interface TentantAccountAble {

    default String getAccountId() {
        return RequestContextInfo.get().getAccountId();
    }

    default String getTentantAccountKey() {
        // Tenant t1 with account a1 gives t1#a1.
        return RequestContextInfo.get().getTenantId() + "#" + getAccountId();
    }
}
