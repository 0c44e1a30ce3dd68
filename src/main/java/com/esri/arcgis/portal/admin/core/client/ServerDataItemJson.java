/*
 * Typed view of a data item's JSON, whose getters read its type, provider and info part through
 * optional lookups instead of required ones. The enums list item type and store type names as
 * constants.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON of a data item registered with a server.
 */
public class ServerDataItemJson extends JSONObject {

    public enum ItemType {
        folder, cloudStore, rasterStore, egdb, nosql
    }

    public enum DataItemStoreTypes {
        spatioTemporal
    }

    /**
     * The info part of a data item.
     */
    public static class Info extends JSONObject {

        /**
         * A missing info part becomes an empty object, so getDsFeature still works on it.
         */
        Info(JSONObject info) {
            super(info == null ? new JSONObject() : info);
        }

        public String getDsFeature() {
            return optString("dsFeature");
        }
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    public String getType() {
        return optString("type");
    }

    public String getProvider() {
        return optString("provider");
    }

    /**
     * Each call wraps the current info part in a new Info object.
     */
    public Info getInfo() {
        return new Info(optJSONObject("info"));
    }
}
