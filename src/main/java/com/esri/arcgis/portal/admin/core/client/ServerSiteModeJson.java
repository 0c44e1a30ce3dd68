package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes a server site's mode.
 */
public class ServerSiteModeJson extends JSONObject {

    public ServerSiteModeJson(String json) {
        super(json);
    }
}
