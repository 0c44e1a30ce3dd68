package com.esri.arcgis.discovery.json;

/**
 * A JSON array whose nested objects and arrays are handed out as the types of this package.
 * A nested value read through a getter is stored back in this array as the returned instance,
 * so a change made through it shows in the array.
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    /**
     * Makes a shallow copy of another JSON array.
     */
    public JSONArray(org.json.JSONArray source) {
        super(source);
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return toShared(index, super.getJSONObject(index));
    }

    @Override
    public JSONObject optJSONObject(int index) {
        return toShared(index, super.optJSONObject(index));
    }

    @Override
    public JSONArray getJSONArray(int index) {
        return toShared(index, super.getJSONArray(index));
    }

    @Override
    public JSONArray optJSONArray(int index) {
        return toShared(index, super.optJSONArray(index));
    }

    private JSONObject toShared(int index, org.json.JSONObject value) {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject shared = new JSONObject(value);
        super.put(index, shared);
        return shared;
    }

    private JSONArray toShared(int index, org.json.JSONArray value) {
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray shared = new JSONArray(value);
        super.put(index, shared);
        return shared;
    }
}
