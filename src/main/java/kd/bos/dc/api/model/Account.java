/*
 * Holds the data of one account. Setters fill every field, but only the tenant id, the account id
 * and the database instance list can be read back. The instance list starts empty, not null, so a
 * new account can be iterated at once. The getter and the setter pass that list by reference.
 */
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One data center (account) of a tenant, with the database instances of its route keys.
 */
public class Account {

    private String tenantId;
    private String accountId;
    private String accountName;
    private String accountNumber;
    private boolean isDefault;
    private String eid;
    private String keyFile;
    private String ssoPlugin;
    private String userSourceType;
    private String version;
    private String yzjOrgNo;
    private String yzjUrl;
    private String yzjWeb;
    private String productVersion;
    private boolean splittingRead;
    private boolean dtsEnable;
    private String docDomain;
    /**
     * Starts as an empty ArrayList, so an account whose instances were never set gives an empty
     * list, not null. setDBInstanceList may still replace it with null.
     */
    private List<DBInstance> dbInstanceList = new ArrayList<>();

    public String getTenantId() {
        return tenantId;
    }

    /**
     * AccountUtils.getAllAccounts fills this with the tenant number, so accounts built there hold
     * the number in this field.
     */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * The parameter isDefault fills the field of the same name; the setter name drops the is
     * prefix, in bean style.
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public void setUserSourceType(String userSourceType) {
        this.userSourceType = userSourceType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setYzjOrgNo(String yzjOrgNo) {
        this.yzjOrgNo = yzjOrgNo;
    }

    public void setYzjUrl(String yzjUrl) {
        this.yzjUrl = yzjUrl;
    }

    public void setYzjWeb(String yzjWeb) {
        this.yzjWeb = yzjWeb;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setSplittingRead(boolean splittingRead) {
        this.splittingRead = splittingRead;
    }

    public void setDtsEnable(boolean dtsEnable) {
        this.dtsEnable = dtsEnable;
    }

    public void setDocDomain(String docDomain) {
        this.docDomain = docDomain;
    }

    /**
     * Returns the held list itself, so adding to it changes this account.
     */
    public List<DBInstance> getDBInstanceList() {
        return dbInstanceList;
    }

    /**
     * Keeps the given list as it is, without a copy; passing null makes the getter return null.
     */
    public void setDBInstanceList(List<DBInstance> dbInstanceList) {
        this.dbInstanceList = dbInstanceList;
    }
}
