package kd.bos.tenant.listener;

/**
 * Hears the tenant changes TenantListenerManager finds in the configuration.
 */
public interface TenantListener {

    /**
     * A tenant, or accounts of a tenant, were added.
     */
    void onTenantAccountsAdded(TenantListenerInfo info);

    /**
     * A tenant, or accounts of a tenant, were removed.
     */
    void onTenantAccountsRemoved(TenantListenerInfo info);

    /**
     * A tenant's data changed; the info holds all of its accounts.
     */
    void onTenantChanged(TenantListenerInfo info);
}
