/*
 * Holds one web adaptor's record, which SystemManager reads from JSON and writes back as JSON. The
 * record holds an id, the machine's name and IP, a description, the adaptor URL and its HTTP and
 * HTTPS ports. The machine fields and the URL are fixed at construction. The description and the
 * ports can change, and the id can change only from within this package.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A web adaptor registered with the site: the machine it runs on, its URL and its ports.
 */
public class WebAdaptor {
    private String id;
    private final String machineName;
    private final String machineIP;
    private String description;
    private final String webAdaptorURL;
    private int httpPort;
    private int httpsPort;

    public WebAdaptor(String webAdaptorURL, String machineName, String machineIP) {
        // Leaves the id and description null and both ports 0; registration assigns the id.
        this(null, machineName, machineIP, null, webAdaptorURL, 0, 0);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String webAdaptorURL,
            int httpPort, int httpsPort) {
        this.id = id;
        this.machineName = machineName;
        this.machineIP = machineIP;
        this.description = description;
        this.webAdaptorURL = webAdaptorURL;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    /**
     * Text fields absent from the record are read as null, the fallback passed to each optString.
     */
    static WebAdaptor fromJSON(JSONObject json) {
        return new WebAdaptor(json.optString("id", null), json.optString("machineName", null),
                json.optString("machineIP", null), json.optString("description", null),
                json.optString("webAdaptorURL", null), json.optInt("httpPort"), json.optInt("httpsPort"));
    }

    public String getId() {
        return id;
    }

    /**
     * Package-private, so that code in this package, such as SystemManager.registerWebAdaptor, is
     * what assigns ids.
     */
    void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject().put("id", id).put("machineName", machineName).put("machineIP", machineIP)
                .put("description", description).put("webAdaptorURL", webAdaptorURL);
        json.put("httpPort", httpPort).put("httpsPort", httpsPort);
        return json;
    }
}
