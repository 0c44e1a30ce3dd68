// Stand-in for the gateway host's JSON object: org.json's.
package com.esri.gw.util.json;

public class JSONObject extends org.json.JSONObject {
    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }
}
