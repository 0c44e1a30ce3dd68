package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of the licence manager that the site uses, a JSON object.
 */
public class LicenseManagerInfo {
    private final JSONObject info;

    LicenseManagerInfo(JSONObject info) {
        this.info = info;
    }

    /**
     * @throws org.json.JSONException if the text is no JSON object
     */
    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(new JSONObject(json));
    }

    public JSONObject toJSON() {
        return info;
    }
}
