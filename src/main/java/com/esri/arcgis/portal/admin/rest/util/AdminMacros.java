package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.commons.web.rest.HttpException;

/**
 * The JSON answers that the resources share.
 */
public class AdminMacros {

    public static JSONObject createOperationSuccessObject() {
        JSONObject json = new JSONObject();
        json.put("status", "success");
        return json;
    }

    public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
        JSONArray messages = new JSONArray();
        if (message != null) messages.put(message);
        if (details != null) {
            for (String detail : details) messages.put(detail);
        }
        JSONObject json = new JSONObject();
        json.put("status", "error");
        json.put("messages", messages);
        json.put("code", code);
        return json;
    }

    /**
     * The answer to a GET on an operation that only a POST performs.
     */
    public static JSONObject postOnlyRequest() {
        return createJSONErrorObject("POST only", 405, null);
    }

    /**
     * Reads an integer parameter; an empty one gives the default.
     */
    public static int getValidInteger(String value, String name, int defaultValue) throws HttpException {
        if (RequestUtil.isEmpty(value)) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpException(400, name + "=" + value, e, null);
        }
    }
}
