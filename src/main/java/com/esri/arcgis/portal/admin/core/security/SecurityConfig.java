package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's security settings: its user and group stores and its security properties.
 */
public class SecurityConfig {
    private final IdentityStoreConfig userStoreConfig;
    private final IdentityStoreConfig groupStoreConfig;
    private JSONObject properties = new JSONObject();

    /**
     * @param userStoreConfig the user store, or null if none is set
     * @param groupStoreConfig the group store, or null if none is set
     */
    public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        this.userStoreConfig = userStoreConfig;
        this.groupStoreConfig = groupStoreConfig;
    }

    static SecurityConfig fromJSON(JSONObject json) {
        SecurityConfig config = new SecurityConfig(storeOf(json.optJSONObject("userStoreConfig")),
                storeOf(json.optJSONObject("groupStoreConfig")));
        if (json.optJSONObject("properties") != null) {
            config.setProperties(json.getJSONObject("properties"));
        }
        return config;
    }

    private static IdentityStoreConfig storeOf(JSONObject json) {
        return json == null ? null : IdentityStoreConfig.fromJSONString(json.toString());
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject toJSON() {
        return new JSONObject()
                .put("userStoreConfig", userStoreConfig == null ? null : userStoreConfig.toJSON())
                .put("groupStoreConfig", groupStoreConfig == null ? null : groupStoreConfig.toJSON())
                .put("properties", properties);
    }
}
