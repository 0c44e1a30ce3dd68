package com.esri.arcgis.discovery.json;

/**
 * A JSON object whose nested objects and arrays are handed out as the types of this package.
 * A nested value read through a getter is stored back in its parent as the returned instance,
 * so a change made through it shows in the parent.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    /**
     * Makes a shallow copy of another JSON object.
     */
    public JSONObject(org.json.JSONObject source) {
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return toShared(key, super.getJSONObject(key));
    }

    @Override
    public JSONObject optJSONObject(String key) {
        return toShared(key, super.optJSONObject(key));
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return toShared(key, super.getJSONArray(key));
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return toShared(key, super.optJSONArray(key));
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    private JSONObject toShared(String key, org.json.JSONObject value) {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject shared = new JSONObject(value);
        super.put(key, shared);
        return shared;
    }

    private JSONArray toShared(String key, org.json.JSONArray value) {
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray shared = new JSONArray(value);
        super.put(key, shared);
        return shared;
    }
}
