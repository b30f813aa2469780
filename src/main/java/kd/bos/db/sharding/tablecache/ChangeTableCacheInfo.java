/*
 * Holds the tenant, account, sending instance and table read back from a table cache change key.
 */
package kd.bos.db.sharding.tablecache;

/**
 * Decoded form of the value from ChangeTableCacheListener.currentKey.
 */
public class ChangeTableCacheInfo {
    private final String tenantId;
    private final String accountId;
    private final String instanceId;
    private final String tableName;

    /**
     * Package-private: only fromKey in this package creates it.
     */
    ChangeTableCacheInfo(String tenantId, String accountId, String instanceId, String tableName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.instanceId = instanceId;
        this.tableName = tableName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return "tableName=" + tableName + ", instanceId=" + instanceId + ", tenantId=" + tenantId + ", accountId="
                + accountId;
    }
}
