package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of the tokens that the site issues, a JSON object.
 */
public class TokenConfig extends JSONObject {

    /**
     * @throws org.json.JSONException if the text is no JSON object
     */
    public TokenConfig(String json) {
        super(json);
    }
}
