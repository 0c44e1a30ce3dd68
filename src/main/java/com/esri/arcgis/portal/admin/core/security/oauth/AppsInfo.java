package com.esri.arcgis.portal.admin.core.security.oauth;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The info of a registered app, a JSON object.
 */
public class AppsInfo extends JSONObject {

    AppsInfo(JSONObject info) {
        super(info);
    }
}
