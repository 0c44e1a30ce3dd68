package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's system properties, a JSON object.
 */
public class SystemProperties extends JSONObject {

    /**
     * @throws org.json.JSONException if the text is no JSON object
     */
    public SystemProperties(String json) {
        super(json);
    }
}
