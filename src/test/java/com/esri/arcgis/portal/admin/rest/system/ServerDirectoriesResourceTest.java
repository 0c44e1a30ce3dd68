/*
 * Registers, lists, views and edits server directories through the admin test server, and checks
 * that an unknown directory type is refused without storing anything. JSON replies are requested
 * with f=json, and edits are confirmed by reading the stored record file.
 */
package com.esri.arcgis.portal.admin.rest.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.rest.AdminServer;

import org.json.JSONObject;
import org.junit.Test;

public class ServerDirectoriesResourceTest extends AdminServer {
    private static final String DIRECTORIES = "/system/directories";

    @Test
    public void directoryIsRegisteredListedViewedAndEdited() throws Exception {
        assertEquals(405, get(DIRECTORIES + "/register?f=json").json().getInt("code"));
        Reply registered = post(DIRECTORIES + "/register", "f", "json", "name", "db", "physicalPath", "/data/db",
                "directoryType", "DB", "description", "d");
        assertEquals("success", registered.json().getString("status"));
        // Without f=json a successful register answers 303, a redirect, rather than a JSON body.
        assertEquals(303, post(DIRECTORIES + "/register", "name", "index", "physicalPath", "/data/index",
                "directoryType", "INDEX").status);
        assertEquals(2, get(DIRECTORIES + "?f=json").json().getJSONArray("").length());
        assertEquals("/data/db", get(DIRECTORIES + "/db?f=json").json().getString("physicalPath"));
        assertTrue(get(DIRECTORIES + "/index").body.contains("/data/index"));

        // A GET on edit is expected to return the directory's current values.
        assertEquals("db", get(DIRECTORIES + "/db/edit?f=json").json().getString("name"));
        post(DIRECTORIES + "/db/edit", "f", "json", "physicalPath", "/data/db2", "description", "e");
        JSONObject edited = record("system/directories/db.json");
        assertEquals("/data/db2", edited.getString("physicalPath"));
        assertEquals("e", edited.getString("description"));
    }

    @Test
    public void unknownDirectoryTypeIsRefused() throws Exception {
        Reply refused = post(DIRECTORIES + "/register", "f", "json", "name", "x", "physicalPath", "/data/x",
                "directoryType", "TAPE");
        assertEquals(400, refused.json().getInt("code"));
        assertNull(record("system/directories/x.json"));
        // Since nothing was stored, viewing that name gives 404.
        assertEquals(404, get(DIRECTORIES + "/x?f=json").json().getInt("code"));
    }
}
