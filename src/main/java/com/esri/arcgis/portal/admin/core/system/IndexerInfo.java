package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The settings of the site's indexer, a JSON object.
 */
public class IndexerInfo extends JSONObject {

    /**
     * @throws org.json.JSONException if the text is no JSON object
     */
    public IndexerInfo(String json) {
        super(json);
    }
}
