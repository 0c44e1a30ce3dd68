package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes a server's administration info.
 */
public class ServerAdminInfoJson extends JSONObject {

    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
