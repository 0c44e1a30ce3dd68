/*
 * Drives the federation servers REST resource through the embedded AdminServer. Each test starts
 * from an empty config store that holds one server record put by hand. The tests check listing,
 * viewing, validation, update, unfederation, the federate form, and unknown ids. Stored changes
 * are checked by reading the config store directly with record.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.rest.AdminServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ServerFederationResourceTest extends AdminServer {
    private static final String SERVERS = "/federation/servers";
    private static final String KEY = "federation/servers/s1.json";

    @Before
    public void putServer() throws Exception {
        // JUnit runs AdminServer's reset before this method, so every test sees exactly this one
        // server record.
        putRecord(KEY, "{\"id\":\"s1\",\"url\":\"https://localhost:1/server\",\"adminUrl\":\"https://localhost:1/server\"}");
    }

    @Test
    public void serverPutByHandIsListedViewedValidatedUpdatedAndUnfederated() throws Exception {
        JSONArray servers = get(SERVERS + "?f=json").json().getJSONArray("");
        assertEquals("s1", servers.getJSONObject(0).getString("id"));
        // Without f=json, the same path answers with an HTML page that shows the server's URL.
        Reply page = get(SERVERS);
        assertTrue(page.type.startsWith("text/html"));
        assertTrue(page.body.contains("https://localhost:1/server"));

        assertEquals("s1", get(SERVERS + "/s1?f=json").json().getString("id"));
        assertEquals("s1", get(SERVERS + "/validate?f=json").json().getJSONArray("servers")
                .getJSONObject(0).getString("serverId"));
        assertEquals("s1", get(SERVERS + "/s1/validate?f=json").json().getString("serverId"));

        // A GET on update returns the current record, while the POST applies the form and the new
        // value shows up in the stored record.
        assertEquals("s1", get(SERVERS + "/s1/update?f=json").json().getString("id"));
        Reply updated = post(SERVERS + "/s1/update", "f", "json", "isHosted", "true", "serverRole", "FEDERATED_SERVER");
        assertEquals("success", updated.json().getString("status"));
        assertTrue(record(KEY).getBoolean("isHosted"));

        assertEquals("s1", get(SERVERS + "/s1/unfederate?f=json").json().getString("id"));
        // The POST without f=json answers with status 303, left unfollowed because AdminServer
        // turns off redirects, and the record is deleted.
        assertEquals(303, post(SERVERS + "/s1/unfederate").status);
        assertNull(record(KEY));
        assertEquals(0, get(SERVERS + "?f=json").json().getJSONArray("").length());
    }

    @Test
    public void federateAnswersItsFormAndEndsInTheTokenError() throws Exception {
        // A GET on federate asking for JSON carries code 405 in its body, while the plain GET
        // returns the form page with status 200.
        assertEquals(405, get(SERVERS + "/federate?f=json").json().getInt("code"));
        assertEquals(200, get(SERVERS + "/federate").status);
        // The URL points at localhost port 1, so generating a token for the server fails, and the
        // answer reports code 500 with the token-failure message key.
        Reply federated = post(SERVERS + "/federate", "f", "json", "url", "https://localhost:1/server",
                "adminUrl", "https://localhost:1/server", "username", "admin", "password", "secret");
        JSONObject error = federated.json();
        assertEquals("error", error.getString("status"));
        assertEquals(500, error.getInt("code"));
        assertTrue(error.getJSONArray("messages").getString(0).contains("FAILED_GENERATE_TOKEN_FOR_SERVER"));
    }

    @Test
    public void unknownServerIsNotFound() throws Exception {
        // An unknown id gives 404 both as the HTTP status and as the code in the JSON body.
        Reply json = get(SERVERS + "/nope?f=json");
        assertEquals(404, json.status);
        assertEquals(404, json.json().getInt("code"));
        // The HTML form path also returns 404, as a page, and leaves the existing record in place.
        Reply page = post(SERVERS + "/nope/unfederate");
        assertEquals(404, page.status);
        assertTrue(page.type.startsWith("text/html"));
        assertTrue(record(KEY) != null);
    }
}
