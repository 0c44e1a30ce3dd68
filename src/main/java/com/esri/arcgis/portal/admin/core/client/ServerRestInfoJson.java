package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes a server's REST info.
 */
public class ServerRestInfoJson extends JSONObject {

    public ServerRestInfoJson(String json) {
        super(json);
    }
}
