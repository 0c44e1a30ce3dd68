/*
 * Drives the security config endpoints of the admin test server inherited from AdminServer:
 * viewing and updating the config, updating and testing identity stores, and refusing malformed
 * JSON. Requests sent with f=json are read as JSON and the others as HTML, and stored state is
 * checked through record. Write endpoints are expected to refuse a GET with code 405 (method not
 * allowed).
 */
package com.esri.arcgis.portal.admin.rest.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.rest.AdminServer;

import org.json.JSONObject;
import org.junit.Test;

public class SecurityConfigResourceTest extends AdminServer {
    private static final String CONFIG = "/security/config";

    @Test
    public void securityConfigIsViewedAndUpdated() throws Exception {
        // A config that has never been updated is expected to have an empty properties object.
        assertEquals(0, get(CONFIG + "?f=json").json().getJSONObject("properties").length());
        assertEquals(405, get(CONFIG + "/update?f=json").json().getInt("code"));
        Reply updated = post(CONFIG + "/update", "f", "json", "securityConfig", "{\"allowedProxyHosts\":\"h1\"}");
        assertEquals("success", updated.json().getString("status"));
        assertEquals("h1", get(CONFIG + "?f=json").json().getJSONObject("properties").getString("allowedProxyHosts"));
        // Without f=json the same resource renders a page that shows the stored value.
        assertTrue(get(CONFIG).body.contains("h1"));
    }

    @Test
    public void emptyIdentityStoreConfigsGiveBuiltInStores() throws Exception {
        assertEquals(405, get(CONFIG + "/updateIdentityStore?f=json").json().getInt("code"));
        // Empty strings for both store configs are expected to fall back to BUILTIN stores.
        Reply updated = post(CONFIG + "/updateIdentityStore", "f", "json", "userStoreConfig", "", "groupStoreConfig", "");
        assertEquals("success", updated.json().getString("status"));
        JSONObject config = get(CONFIG + "?f=json").json();
        assertEquals("BUILTIN", config.getJSONObject("userStoreConfig").getString("type"));
        assertEquals("BUILTIN", config.getJSONObject("groupStoreConfig").getString("type"));
    }

    @Test
    public void identityStoresAreTested() throws Exception {
        assertEquals(405, get(CONFIG + "/testIdentityStore?f=json").json().getInt("code"));
        String builtin = "{\"type\":\"BUILTIN\",\"properties\":{}}";
        Reply tested = post(CONFIG + "/testIdentityStore", "f", "json", "userStoreConfig", builtin,
                "groupStoreConfig", builtin);
        assertEquals("success", tested.json().getString("status"));
        // With no f the reply is an HTML page, and a user store config sent alone is accepted.
        Reply page = post(CONFIG + "/testIdentityStore", "userStoreConfig", builtin);
        assertTrue(page.type.startsWith("text/html"));
        assertTrue(page.body.contains("BUILTIN"));
    }

    @Test
    public void invalidJsonInAConfigIsRefused() throws Exception {
        Reply refused = post(CONFIG + "/update", "f", "json", "securityConfig", "{allowedProxyHosts");
        assertEquals(400, refused.json().getInt("code"));
        // A refused update leaves no stored config file behind.
        assertNull(record("security/config.json"));
        // Here the 400 is carried by the HTTP status itself, not by a code in the body.
        assertEquals(400, post(CONFIG + "/testIdentityStore", "f", "json", "userStoreConfig", "{type").status);
    }
}
