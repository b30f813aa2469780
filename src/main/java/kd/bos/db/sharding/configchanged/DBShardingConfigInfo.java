/*
 * Holds the tenant, account and entity read back from a sharding config change key.
 */
package kd.bos.db.sharding.configchanged;

/**
 * Decoded form of the value from DBShardingConfigListener.currentKey.
 */
public class DBShardingConfigInfo {
    private final String tenantId;
    private final String accountId;
    private final String entityName;

    /**
     * Package-private: only fromKey in this package creates it.
     */
    DBShardingConfigInfo(String tenantId, String accountId, String entityName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityName = entityName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public String toString() {
        return "entityName=" + entityName + ", tenantId=" + tenantId + ", accountId=" + accountId;
    }
}
