/*
 * Mutable carrier for one tenant change, handed to TenantListener callbacks. Every field is null
 * until it is set, and the account list is kept by reference, not copied.
 */
package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * One tenant change: the tenant number, its data (JSON) and the accounts concerned.
 */
public class TenantListenerInfo {

    private String tenantnumber;
    private String tenantData;
    private List<Account> accountList;

    public String getTenantnumber() {
        return tenantnumber;
    }

    public void setTenantnumber(String tenantnumber) {
        this.tenantnumber = tenantnumber;
    }

    public String getTenantData() {
        return tenantData;
    }

    public void setTenantData(String tenantData) {
        this.tenantData = tenantData;
    }

    public List<Account> getAccountList() {
        return accountList;
    }

    /**
     * Stores the given list itself, so later changes to that list show through getAccountList.
     */
    public void setAccountList(List<Account> accountList) {
        this.accountList = accountList;
    }
}
