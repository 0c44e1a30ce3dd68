/*
 * Covers web adaptor registration, viewing, editing and unregistering, the shared web adaptor
 * config, and error replies, all through the admin test server. An adaptor's id is assigned on
 * register, so the test reads it back from the listing before addressing the adaptor. Stored
 * records under system/webadaptors confirm edits and removals, and deleting the config store shows
 * how missing site storage is reported.
 */
package com.esri.arcgis.portal.admin.rest.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.rest.AdminServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

public class WebAdaptorsResourceTest extends AdminServer {
    private static final String ADAPTORS = "/system/webadaptors";

    @Test
    public void webAdaptorIsRegisteredViewedEditedAndUnregistered() throws Exception {
        assertEquals(405, get(ADAPTORS + "/register?f=json").json().getInt("code"));
        Reply registered = post(ADAPTORS + "/register", "f", "json", "webAdaptorURL", "http://host/wa",
                "machineName", "m1", "machineIP", "10.0.0.1", "description", "d", "httpPort", "80", "httpsPort", "443");
        assertEquals("success", registered.json().getString("status"));
        // The listing holds only the adaptor just registered, so its first entry is the one to
        // use.
        String id = get(ADAPTORS + "?f=json").json().getJSONArray("").getJSONObject(0).getString("id");
        assertEquals("m1", get(ADAPTORS + "/" + id + "?f=json").json().getString("machineName"));
        assertTrue(get(ADAPTORS + "/" + id).body.contains("http://host/wa"));

        // The edit request names the address URL, while the stored record keeps it as
        // webAdaptorURL, as the next lines check.
        post(ADAPTORS + "/" + id + "/edit", "f", "json", "machineName", "m2", "machineIP", "10.0.0.2",
                "description", "e", "URL", "http://host/wb", "httpPort", "81", "httpsPort", "444");
        JSONObject edited = record("system/webadaptors/" + id + ".json");
        assertEquals("http://host/wb", edited.getString("webAdaptorURL"));
        // Ports are sent as strings and expected back as numbers: "444" is stored as 444.
        assertEquals(444, edited.getInt("httpsPort"));

        assertEquals(id, get(ADAPTORS + "/" + id + "/unregister?f=json").json().getString("id"));
        // A GET on unregister only shows the adaptor; the POST removes it and, without f=json,
        // redirects with 303.
        assertEquals(303, post(ADAPTORS + "/" + id + "/unregister").status);
        assertNull(record("system/webadaptors/" + id + ".json"));
        assertEquals(0, get(ADAPTORS + "?f=json").json().getJSONArray("").length());
    }

    @Test
    public void webAdaptorConfigIsUpdatedAndViewed() throws Exception {
        // Before any update there is no config, so viewing it gives 404.
        assertEquals(404, get(ADAPTORS + "/config?f=json").json().getInt("code"));
        Reply updated = post(ADAPTORS + "/config/update", "f", "json", "webAdaptorsConfig", "{\"sharedKey\":\"k1\"}");
        assertEquals("success", updated.json().getString("status"));
        assertEquals("k1", get(ADAPTORS + "/config?f=json").json().getString("sharedKey"));
        assertTrue(get(ADAPTORS + "/config").body.contains("k1"));
    }

    @Test
    public void errorsAnswerTheErrorJson() throws Exception {
        assertEquals(404, get(ADAPTORS + "/nope?f=json").json().getInt("code"));
        assertEquals(404, get(ADAPTORS + "/nope").status);

        Reply invalid = post(ADAPTORS + "/config/update", "f", "json", "webAdaptorsConfig", "{sharedKey");
        // Bad JSON gives the HTTP status 400 together with a JSON body whose status is error.
        assertEquals(400, invalid.status);
        assertEquals("error", invalid.json().getString("status"));
        assertNull(record("system/webadaptorconfig.json"));

        // Removing the config store makes later requests fail with 500, and the message names the
        // missing config-store.
        FileUtils.deleteDirectory(configStore());
        Reply noSite = get(ADAPTORS + "?f=json");
        assertEquals(500, noSite.json().getInt("code"));
        assertTrue(noSite.json().getJSONArray("messages").getString(0).contains("config-store"));
        Reply noSitePage = post(ADAPTORS + "/register", "machineName", "m1");
        assertEquals(500, noSitePage.status);
        assertTrue(noSitePage.body.contains("config-store"));
    }
}
