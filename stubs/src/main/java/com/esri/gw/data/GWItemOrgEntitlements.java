// Stand-in for the gateway host's organization entitlements of an item: how many of the org's users it covers.
package com.esri.gw.data;

import com.esri.gw.util.json.JSONObject;

public class GWItemOrgEntitlements {
    private final int maxUsers;

    public GWItemOrgEntitlements(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public static GWItemOrgEntitlements fromJson(JSONObject json) {
        return new GWItemOrgEntitlements(json.getInt("maxUsers"));
    }

    public int getMaxUsers() {
        return maxUsers;
    }
}
