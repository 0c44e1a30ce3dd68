package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * A list of federated servers, written as a JSON array under a name.
 */
public class Servers {
    private final List<Server> servers;
    private final String name;

    public Servers(List<Server> servers, String name) {
        this.servers = servers;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (Server server : servers) {
            array.put(server.toJSON());
        }
        return new JSONObject().put(name, array);
    }
}
