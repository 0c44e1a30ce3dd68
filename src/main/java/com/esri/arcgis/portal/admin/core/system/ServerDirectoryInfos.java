/*
 * Wraps a list of server directories and a name, and renders them as a JSON object with that name
 * as its one key. The key maps to an array of each directory's own JSON, in list order.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.List;

/**
 * A list of server directories, written as a JSON array under a name.
 */
public class ServerDirectoryInfos {
    private final List<ServerDirectory> directories;
    private final String name;

    public ServerDirectoryInfos(List<ServerDirectory> directories, String name) {
        this.directories = directories;
        this.name = name;
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (ServerDirectory directory : directories) {
            array.put(directory.toJSON());
        }
        // An empty list gives the name mapped to an empty array.
        return new JSONObject().put(name, array);
    }
}
