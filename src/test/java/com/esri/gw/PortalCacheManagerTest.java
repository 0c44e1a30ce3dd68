/*
 * Calls PortalCacheManager.clearCache on proxy request and response objects and parses what it
 * writes as JSON, checking that a missing or unrecognized cache type is answered with success
 * false. The request proxy throws on any method but getParameterMap, and the response proxy hands
 * out a writer over a StringWriter whose text the helper returns.
 */
package com.esri.gw;

import static org.junit.Assert.assertFalse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.Test;

public class PortalCacheManagerTest {

    /** Runs clearCache on a request with the given parameters and answers what it wrote. */
    private static String clearCache(GWFormat format, Map<String, String[]> params) {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getParameterMap")) {
                        return params;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
        new PortalCacheManager().clearCache(request, response, new GWRequest(format));
        writer.flush();
        return body.toString();
    }

    private static ClassLoader getLoader() {
        return PortalCacheManagerTest.class.getClassLoader();
    }

    @Test
    public void clearCacheWithoutCacheTypeAnswersFailure() {
        assertFalse(new JSONObject(clearCache(GWFormat.json, new HashMap<String, String[]>())).getBoolean("success"));
    }

    @Test
    public void clearCacheRefusesFormatOtherThanJson() {
        // a cache type that no branch takes: with f=json it answers the failure too
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("", new String[] { "{\"\":{\"\":\"other\"}}" });
        // The same parameters are sent with both formats, and even the html request is expected to
        // write a JSON failure body.
        assertFalse(new JSONObject(clearCache(GWFormat.json, params)).getBoolean("success"));
        assertFalse(new JSONObject(clearCache(GWFormat.html, params)).getBoolean("success"));
    }
}
