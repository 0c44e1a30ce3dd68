/*
 * Drives the /local admin operations through the embedded AdminServer and checks where each
 * setting lands, either in its config store record or through the matching read endpoint. Before
 * any test, makeKeystore creates a JKS keystore with a key named web under the home folder's etc
 * directory, which the certificate calls use. The tests cover settings, web adaptors and
 * directories, logs, service control, and refused inputs, and each starts from an empty config
 * store.
 */
package com.esri.arcgis.portal.admin.rest.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.rest.AdminServer;
import com.esri.arcgis.portal.util.Cryptographer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.FileUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalResourceTest extends AdminServer {

    @BeforeClass
    public static void makeKeystore() throws Exception {
        // home is already set here, because JUnit runs AdminServer's @BeforeClass before this
        // subclass's method.
        File keystore = new File(home, "etc/keystore.jks");
        keystore.getParentFile().mkdirs();
        // Uses the keytool of the running JVM, so no tool on the PATH is needed.
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "web", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystore.getPath(),
                "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        // A nonzero exit means there is no keystore, and the class stops here.
        assertEquals(0, process.waitFor());
    }

    private static void assertSuccess(Reply reply) {
        // The reply body serves as the failure message, so a refused call shows the server's whole
        // answer.
        assertEquals(reply.body, "success", reply.json().getString("status"));
    }

    @Test
    public void settingsAreKeptWhereTheirReadsFindThem() throws Exception {
        // Each update posts its JSON as one form field, and the value lands in its own config
        // store record, read straight back here.
        assertSuccess(post("/local/updateTokenConfig", "f", "json", "tokenConfig", "{\"sharedKey\":\"k1\"}"));
        assertEquals("k1", record("security/tokenconfig.json").getString("sharedKey"));
        assertSuccess(post("/local/updateIndexConfig", "f", "json", "indexerConfig", "{\"shards\":2}"));
        assertEquals(2, record("system/indexer.json").getInt("shards"));
        assertSuccess(post("/local/updateLicenseManager", "f", "json", "licenseManagerInfo", "{\"hostname\":\"lm\"}"));
        assertEquals("lm", record("system/licensemanager.json").getString("hostname"));
        assertSuccess(post("/local/updateSystemProperties", "f", "json", "properties", "{\"p\":1}"));
        assertEquals(1, record("system/properties.json").getInt("p"));

        assertSuccess(post("/local/updateSecurityConfig", "f", "json", "securityConfig", "{\"q\":2}"));
        // Empty user and group store configs leave the built-in user store, which the security
        // config read reports as type BUILTIN next to the property just set.
        assertSuccess(post("/local/updateIdentityStore", "f", "json", "userStoreConfig", "", "groupStoreConfig", ""));
        JSONObject security = get("/security/config?f=json").json();
        assertEquals(2, security.getJSONObject("properties").getInt("q"));
        assertEquals("BUILTIN", security.getJSONObject("userStoreConfig").getString("type"));

        assertSuccess(post("/local/updateDataBaseAdminAccount", "f", "json", "username", "dbadmin", "password", "Secret9"));
        JSONObject account = record("system/dbadmin.json");
        assertEquals("dbadmin", account.getString("username"));
        // The password is stored encrypted: the stored text differs from the posted one but
        // decrypts back to it with Cryptographer.
        assertNotEquals("Secret9", account.getString("password"));
        assertEquals("Secret9", new Cryptographer().decrypt(account.getString("password")));

        // The alias WEB is accepted although the keystore's key was created as web, and a
        // certificate record is written.
        assertSuccess(post("/local/updateWebServerCertificateConfig", "f", "json", "keyAlias", "WEB",
                "sslProtocols", "TLSv1.2", "cipherSuites", "TLS_AES_128_GCM_SHA256"));
        assertTrue(record("security/webservercertificate.json") != null);
    }

    @Test
    public void webAdaptorsAndDirectoriesOfThisMachine() throws Exception {
        assertSuccess(post("/local/registerWebAdaptor", "f", "json", "webAdaptorURL", "http://host/wa",
                "machineName", "m1", "machineIP", "10.0.0.1", "description", "d", "httpPort", "80", "httpsPort", "443"));
        // The server assigns the new adaptor's id, so the test reads it back from the list before
        // editing.
        String id = get("/system/webadaptors?f=json").json().getJSONArray("").getJSONObject(0).getString("id");
        assertSuccess(post("/local/editWebAdaptor", "f", "json", "id", id, "machineName", "m2", "machineIP", "10.0.0.2",
                "URL", "http://host/wb", "httpPort", "81", "httpsPort", "444", "clearCache", "true"));
        assertEquals("m2", get("/system/webadaptors/" + id + "?f=json").json().getString("machineName"));
        assertSuccess(post("/local/unregisterWebAdaptor", "f", "json", "id", id));
        assertEquals(0, get("/system/webadaptors?f=json").json().getJSONArray("").length());

        // The directory record is put by hand; editDirectory replaces its path, which the
        // directories read then shows.
        putRecord("system/directories/index.json", "{\"name\":\"index\",\"physicalPath\":\"/a\",\"directoryType\":\"INDEX\"}");
        assertSuccess(post("/local/editDirectory", "f", "json", "serverDirectory",
                "{\"name\":\"index\",\"physicalPath\":\"/b\",\"directoryType\":\"INDEX\"}"));
        assertEquals("/b", get("/system/directories/index?f=json").json().getString("physicalPath"));
    }

    @Test
    public void logsAreSetCleanedAndQueried() throws Exception {
        File logDir = new File(home, "otherlogs");
        // Points logging at a new folder with level FINE; a logger asked for the default log home
        // then writes its FINE record into that folder, which shows the setting took effect.
        assertSuccess(post("/local/logEdit", "f", "json", "logDir", logDir.getPath(), "logLevel", "FINE",
                "maxLogFileAge", "5"));
        assertEquals("FINE", record("system/logsettings.json").getString("logLevel"));
        LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), null, null)
                .log(Level.FINE, CommonLogCode.NO_CODE, "fine record");
        assertTrue(FileUtils.readFileToString(new File(logDir, Logger.LOG_FILE_NAME),
                StandardCharsets.UTF_8).contains("fine record"));
        // logClean removes the file placed in the log folder.
        logDir.mkdirs();
        File log = new File(logDir, "old.log");
        assertTrue(log.createNewFile());
        assertSuccess(post("/local/logClean", "f", "json"));
        assertFalse(log.exists());

        // A query without parameters answers with an error, and an unreadable startTime gives code
        // 400.
        Reply query = get("/local/logQuery?f=json");
        assertEquals("error", query.json().getString("status"));
        assertEquals(400, get("/local/logQuery?f=json&startTime=yesterday").json().getInt("code"));
    }

    @Test
    public void serviceControl() throws Exception {
        get("/local/stopHAPlugin?f=json");
        assertTrue(record("ha/plugin.json").getBoolean("paused"));
        // restore removes the plugin record, and resumeHAPlugin then writes it again with paused
        // false; rollbackHA removes it once more.
        assertSuccess(get("/local/restore?f=json"));
        assertNull(record("ha/plugin.json"));
        get("/local/resumeHAPlugin?f=json");
        assertFalse(record("ha/plugin.json").getBoolean("paused"));
        assertSuccess(get("/local/rollbackHA?f=json"));
        assertNull(record("ha/plugin.json"));

        // Stopping and starting the indexer show up in the running flag of the indexer status
        // record.
        assertSuccess(get("/local/stopIndexer?f=json"));
        assertFalse(record("system/indexerstatus.json").getBoolean("running"));
        assertSuccess(get("/local/startIndexer?f=json"));
        assertTrue(record("system/indexerstatus.json").getBoolean("running"));
        assertSuccess(get("/local/restart?f=json"));

        // A DB directory record that points at a real folder lets the test show that deleteHA
        // removes that folder along with the config store.
        File db = new File(home, "db");
        db.mkdirs();
        putRecord("system/directories/db.json", new JSONObject().put("name", "db")
                .put("physicalPath", db.getPath()).put("directoryType", "DB").toString());
        assertSuccess(get("/local/deleteHA?f=json"));
        assertFalse(db.exists());
        assertFalse(configStore().exists());
    }

    @Test
    public void refusedSettings() throws Exception {
        // A user name with a hyphen is refused with code 400, and nothing is stored.
        Reply account = post("/local/updateDataBaseAdminAccount", "f", "json", "username", "db-admin", "password", "Secret9");
        assertEquals(400, account.json().getInt("code"));
        assertNull(record("system/dbadmin.json"));

        // An alias that is not in the keystore and an empty alias are both refused, and no
        // certificate record is written.
        Reply alias = post("/local/updateWebServerCertificateConfig", "f", "json", "keyAlias", "other");
        assertEquals("error", alias.json().getString("status"));
        assertEquals("error", post("/local/updateWebServerCertificateConfig", "f", "json", "keyAlias", "")
                .json().getString("status"));
        assertNull(record("security/webservercertificate.json"));

        // An unknown log level is refused with 400, and no log settings record is written.
        Reply level = post("/local/logEdit", "f", "json", "logLevel", "LOUD");
        assertEquals(400, level.json().getInt("code"));
        assertNull(record("system/logsettings.json"));

        // With no DB directory record in the emptied store, deleteHA answers with an error and
        // leaves the config store in place.
        assertEquals("error", get("/local/deleteHA?f=json").json().getString("status"));
        assertTrue(configStore().exists());
    }
}
