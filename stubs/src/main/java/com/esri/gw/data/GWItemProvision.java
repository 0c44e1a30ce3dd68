// Stand-in for the gateway host's item provision: an item provisioned to an account, with its org entitlements.
package com.esri.gw.data;

public class GWItemProvision {
    private String accountId;
    private String purchaserAccountId;
    private String provisionedItemId;
    private GWItemOrgEntitlements orgEntitlements;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setPurchaserAccountId(String purchaserAccountId) {
        this.purchaserAccountId = purchaserAccountId;
    }

    public String getProvisionedItemId() {
        return provisionedItemId;
    }

    public void setProvisionedItemId(String provisionedItemId) {
        this.provisionedItemId = provisionedItemId;
    }

    public void setOrgEntitlements(GWItemOrgEntitlements orgEntitlements) {
        this.orgEntitlements = orgEntitlements;
    }
}
