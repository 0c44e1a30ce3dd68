/*
 * Wraps a list of web adaptors and a name, and renders them as a JSON object with that name as its
 * one key, mapped to an array of each adaptor's JSON in list order.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * A list of web adaptors, written as a JSON array under a name.
 */
public class WebAdaptorInfos {
    private final List<WebAdaptor> webAdaptors;
    private final String name;

    public WebAdaptorInfos(List<WebAdaptor> webAdaptors, String name) {
        this.webAdaptors = webAdaptors;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (WebAdaptor webAdaptor : webAdaptors) {
            array.put(webAdaptor.toJSON());
        }
        return new JSONObject().put(name, array);
    }
}
