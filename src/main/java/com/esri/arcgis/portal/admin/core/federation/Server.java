/*
 * Record of one federated server, turned into and out of the JSON that is stored for each server.
 * The id, URL and admin URL are fixed at construction. Hosting, role and function change only
 * through package-private setters, and the manager writes the record back with toJSON after it
 * calls them. fromJSON fills in missing fields: the URLs and function become null, and the role
 * becomes FEDERATED_SERVER.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A server federated with the portal: its URLs, its role and function, and whether it hosts the portal's layers.
 */
public class Server {
    private final String id;
    private final String url;
    private final String adminUrl;
    private boolean isHosted;
    private ServerRole serverRole;
    private String serverFunction;

    Server(String id, String url, String adminUrl, boolean isHosted, ServerRole serverRole, String serverFunction) {
        this.id = id;
        this.url = url;
        this.adminUrl = adminUrl;
        this.isHosted = isHosted;
        this.serverRole = serverRole;
        this.serverFunction = serverFunction;
    }

    /**
     * @throws org.json.JSONException if the record lacks the id
     * @throws IllegalArgumentException if its role is unknown
     */
    static Server fromJSON(JSONObject json) {
        // A record saved without serverRole reads back as FEDERATED_SERVER, while a role name that
        // ServerRole lacks makes valueOf throw.
        return new Server(json.getString("id"), json.optString("url", null), json.optString("adminUrl", null),
                json.optBoolean("isHosted"), ServerRole.valueOf(json.optString("serverRole", ServerRole.FEDERATED_SERVER.name())),
                json.optString("serverFunction", null));
    }

    public String getId() {
        return id;
    }

    String getUrl() {
        return url;
    }

    void setHosted(boolean isHosted) {
        this.isHosted = isHosted;
    }

    void setServerRole(ServerRole serverRole) {
        this.serverRole = serverRole;
    }

    void setServerFunction(String serverFunction) {
        this.serverFunction = serverFunction;
    }

    public JSONObject toJSON() {
        // serverRole.name() needs a role set; fromJSON and updates made through valueOf never
        // leave it null.
        JSONObject json = new JSONObject().put("id", id).put("url", url).put("adminUrl", adminUrl)
                .put("serverRole", serverRole.name()).put("serverFunction", serverFunction);
        json.put("isHosted", isHosted);
        return json;
    }
}
