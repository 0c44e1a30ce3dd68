package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A directory that the site uses, known by its name: its physical path and its kind.
 */
public class ServerDirectory {
    private final String name;
    private String directoryPath;
    private final ServerDirectoryType directoryType;
    private String description;

    public ServerDirectory(String name, String directoryPath, ServerDirectoryType directoryType) {
        this.name = name;
        this.directoryPath = directoryPath;
        this.directoryType = directoryType;
    }

    /**
     * @throws org.json.JSONException if the text is no JSON object or lacks the name or the type
     * @throws IllegalArgumentException if the type is unknown
     */
    public static ServerDirectory fromJSONString(String json) {
        return fromJSON(new JSONObject(json));
    }

    static ServerDirectory fromJSON(JSONObject directory) {
        ServerDirectory result = new ServerDirectory(directory.getString("name"),
                directory.optString("physicalPath", null),
                ServerDirectoryType.valueOf(directory.getString("directoryType")));
        result.setDescription(directory.optString("description", null));
        return result;
    }

    public String getName() {
        return name;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("name", name).put("physicalPath", directoryPath)
                .put("directoryType", directoryType.name()).put("description", description);
    }
}
