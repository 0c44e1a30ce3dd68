package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes the user a token was issued for, from a server's REST API.
 */
public class ServerRestSelfJson extends JSONObject {

    public ServerRestSelfJson(String json) {
        super(json);
    }
}
