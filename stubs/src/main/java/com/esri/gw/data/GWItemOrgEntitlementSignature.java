// Stand-in for the gateway host's stored org entitlements of an item for a purchaser, with their signature.
package com.esri.gw.data;

public class GWItemOrgEntitlementSignature {
    private final String itemId;
    private final String purchaserAccountId;
    private final String entitlementString;
    private final String signature;

    public GWItemOrgEntitlementSignature(String itemId, String purchaserAccountId, String entitlementString,
            String signature) {
        this.itemId = itemId;
        this.purchaserAccountId = purchaserAccountId;
        this.entitlementString = entitlementString;
        this.signature = signature;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaserAccountId() {
        return purchaserAccountId;
    }

    public String getEntitlementString() {
        return entitlementString;
    }

    public String getSignature() {
        return signature;
    }
}
