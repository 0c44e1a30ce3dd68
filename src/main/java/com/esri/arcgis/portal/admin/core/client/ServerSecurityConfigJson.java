package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes a server's security configuration.
 */
public class ServerSecurityConfigJson extends JSONObject {

    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
