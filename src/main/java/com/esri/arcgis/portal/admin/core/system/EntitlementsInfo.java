package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * The pending entitlements of a licensed app.
 */
public class EntitlementsInfo {
    private final List<JSONObject> entitlements;

    EntitlementsInfo(List<JSONObject> entitlements) {
        this.entitlements = entitlements;
    }

    /**
     * @return the entitlements; a change to the list is kept by putting it back through the system manager
     */
    public List<JSONObject> getEntitlements() {
        return entitlements;
    }
}
