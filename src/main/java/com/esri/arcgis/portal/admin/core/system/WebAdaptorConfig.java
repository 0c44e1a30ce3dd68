package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings that all web adaptors of the site share, among them the key they share with the site.
 */
public class WebAdaptorConfig {
    private final JSONObject config;

    WebAdaptorConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * @throws org.json.JSONException if the text is no JSON object
     */
    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(new JSONObject(json));
    }

    public String getSharedKey() {
        return config.optString("sharedKey");
    }

    public JSONObject toJSON() {
        return config;
    }
}
