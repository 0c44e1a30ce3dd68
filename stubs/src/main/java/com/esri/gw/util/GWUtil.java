// Stand-in for the gateway host's request helpers: read a parameter, test for empty text, build a success answer.
package com.esri.gw.util;

import com.esri.gw.util.json.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class GWUtil {
    private GWUtil() {
    }

    public static String getParamIgnoreCase(String name, HttpServletRequest request) {
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            if (param.getKey().equalsIgnoreCase(name) && param.getValue().length > 0) {
                return param.getValue()[0];
            }
        }
        return null;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static JSONObject successJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        json.put("success", success);
        if (message != null) {
            json.put("message", message);
        }
        return json;
    }
}
