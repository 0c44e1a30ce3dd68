package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A log query filter given as JSON text.
 */
public class LogQueryFilter {

    /**
     * @param filterJson the filter as JSON text
     * @param type the kind of logs to query
     * @throws org.json.JSONException if the text is no JSON object
     */
    public LogQueryFilter(String filterJson, LogQueryType type) {
        new JSONObject(filterJson);
    }
}
