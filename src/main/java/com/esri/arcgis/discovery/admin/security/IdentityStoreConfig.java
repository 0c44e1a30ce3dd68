package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Settings of a user or group store: its type, its properties and the properties that override
 * the store's defaults. In JSON: {@code {"type": ..., "properties": {...}, "overrides": {...}}}.
 */
public class IdentityStoreConfig {
    private final IdentityStoreType type;
    private final JSONObject properties;
    private final JSONObject overrides;

    public IdentityStoreConfig(IdentityStoreType type, JSONObject properties, JSONObject overrides) {
        this.type = type;
        this.properties = properties == null ? new JSONObject() : properties;
        this.overrides = overrides == null ? new JSONObject() : overrides;
    }

    /**
     * @throws org.json.JSONException if the text is no JSON object or lacks the type
     * @throws IllegalArgumentException if the type is unknown
     */
    public static IdentityStoreConfig fromJSONString(String json) {
        JSONObject config = new JSONObject(json);
        return new IdentityStoreConfig(IdentityStoreType.valueOf(config.getString("type")),
                config.optJSONObject("properties"), config.optJSONObject("overrides"));
    }

    public JSONObject toJSON() {
        return new JSONObject().put("type", type.name()).put("properties", properties).put("overrides", overrides);
    }
}
