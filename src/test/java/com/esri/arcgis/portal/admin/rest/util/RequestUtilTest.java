/*
 * Checks the request helpers of RequestUtil and the key round trip of KeyUtil without a servlet
 * container. A dynamic proxy implements HttpServletRequest, answering parameters and headers from
 * two maps, and portal.home is pointed at a fresh temporary folder before any test runs. One test
 * swaps the shared static inputFilter and restores it afterwards.
 */
package com.esri.arcgis.portal.admin.rest.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestUtilTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setHome() throws Exception {
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
    }

    /**
     * Only the four parameter and header methods are answered from the maps; every other request
     * method returns null.
     */
    private static HttpServletRequest request(Map<String, String> params, Map<String, String> headers) {
        return (HttpServletRequest) Proxy.newProxyInstance(RequestUtilTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameterNames":
                            return Collections.enumeration(params.keySet());
                        case "getParameter":
                            return params.get(args[0]);
                        case "getHeaderNames":
                            return Collections.enumeration(headers.keySet());
                        case "getHeader":
                            return headers.get(args[0]);
                        default:
                            return null;
                    }
                });
    }

    @Test
    public void readsSanitizesAndValidatesRequestInput() throws Exception {
        // The names differ in case from the lookups below and the values carry spaces, to show
        // that lookups ignore case and values are trimmed.
        HttpServletRequest request = request(Map.of("Format", " json ", "empty", ""), Map.of("X-Custom", " v "));
        assertEquals("json", RequestUtil.getParameterIgnoreCase("FORMAT", request));
        // An empty parameter counts as absent here, but the AllowEmptyString variant keeps it as
        // an empty string.
        assertNull(RequestUtil.getParameterIgnoreCase("empty", request));
        assertEquals("", RequestUtil.getParameterIgnoreCaseAllowEmptyString("EMPTY", request));
        assertEquals("v", RequestUtil.getHeaderIgnoreCase("x-custom", request));
        assertNull(RequestUtil.getHeaderIgnoreCase("other", request));

        String json = "{\"a\":[1,\"x < y\"],\"b\":{\"c\":\"d>e\"}}";
        // A JSON string passes through unchanged even though its values contain < and >, while
        // HTML tags are stripped down to their text.
        assertEquals(json, RequestUtil.xssSanitize(json));
        assertEquals("alert(1) bold", RequestUtil.xssSanitize("<script>alert(1)</script> <b>bold</b>"));
        HTMLInputFilter filter = RequestUtil.inputFilter;
        // With a filter that always throws, sanitizing must still drop the markup; the finally
        // block puts the static filter back so other tests see the real one.
        RequestUtil.inputFilter = new HTMLInputFilter(false) {
            @Override
            public String filter(String input) {
                throw new IllegalStateException(input);
            }
        };
        try {
            assertFalse(RequestUtil.xssSanitize("<script>alert(1)</script>").contains("<"));
        } finally {
            RequestUtil.inputFilter = filter;
        }

        RequestUtil.validateRequiredField("name", "x", "create");
        try {
            RequestUtil.validateRequiredField("name", "", "create");
            fail("an empty required field passed");
        } catch (HttpException expected) {
        }
        assertTrue(RequestUtil.successJson(true, null).toString().contains("true"));
        assertTrue(RequestUtil.successJson(false, "went wrong").toString().contains("went wrong"));
    }

    @Test
    public void arrayContainsAndIsEmpty() {
        String[] array = {"Json", null};
        // The third argument turns on case-insensitive matching, and the null entry in the array
        // is passed over without error.
        assertTrue(RequestUtil.arrayContains(array, "json", true));
        assertFalse(RequestUtil.arrayContains(array, "json", false));
        assertTrue(RequestUtil.arrayContains(array, "Json", false));
        // A null value or a null array never matches.
        assertFalse(RequestUtil.arrayContains(array, null, true));
        assertFalse(RequestUtil.arrayContains(null, "Json", true));
        assertTrue(RequestUtil.isEmpty(null));
        assertTrue(RequestUtil.isEmpty(" \t"));
        assertFalse(RequestUtil.isEmpty(" x "));
    }

    @Test
    public void keyRoundTrip() {
        String encrypted = KeyUtil.encryptKey("s3cret value", true);
        assertNotEquals("s3cret value", encrypted);
        // Encrypting the same text twice is expected to give different output.
        assertNotEquals(encrypted, KeyUtil.encryptKey("s3cret value", true));
        assertEquals("s3cret value", KeyUtil.decryptKey(encrypted));
        // Text that is not encrypted comes back as given, with its surrounding spaces trimmed.
        assertEquals("not encrypted", KeyUtil.decryptKey(" not encrypted "));
    }
}
