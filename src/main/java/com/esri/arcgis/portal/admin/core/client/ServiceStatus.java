package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The JSON answer that describes the status of a server's service.
 */
public class ServiceStatus extends JSONObject {

    public ServiceStatus(String json) {
        super(json);
    }
}
