package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A log query filter given as JSON text.
 */
public class LogQueryFilter {
    private final JSONObject filter;
    private final LogQueryType type;

    /**
     * @param filterJson the filter as JSON text
     * @param type the kind of logs to query
     * @throws org.json.JSONException if the text is no JSON object
     */
    public LogQueryFilter(String filterJson, LogQueryType type) {
        this.filter = new JSONObject(filterJson);
        this.type = type;
    }

    public JSONObject getFilter() {
        return filter;
    }

    public LogQueryType getType() {
        return type;
    }
}
