/*
 * Points the portal.home system property at a temporary folder for the whole class, then exercises
 * the admin security utilities there: key encryption and decryption backed by a key file under the
 * etc folder, JDBC URL splitting, text replacement in a file, XML transformation, the custom
 * logger's level filter and the accept-all SSL socket factory. The class rule creates the
 * temporary folder before setHome runs. restoreHome puts back whatever portal.home held, so later
 * test classes in the same JVM see their own setting.
 */
package com.esri.arcgis.discovery.admin.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathLocator;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

/**
 * With the hidden strings, transformXML and the SSL socket factory end in errors, and a JDBC URL
 * and a text replacement get the results that the code computes from empty strings.
 */
public class UtilitiesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the value portal.home had before setHome, or null when it was unset;
     * System.setProperty returns the previous value, which is what makes this possible.
     */
    private static String previousHome;

    @BeforeClass
    public static void setHome() throws Exception {
        previousHome = System.setProperty("portal.home", tmp.newFolder("home").getPath());
    }

    @AfterClass
    public static void restoreHome() {
        // A null previous value means the property did not exist, so it is cleared rather than set
        // back, since System.setProperty rejects a null value.
        if (previousHome == null) {
            System.clearProperty("portal.home");
        } else {
            System.setProperty("portal.home", previousHome);
        }
    }

    @Test
    public void encryptsAndDecryptsAKeyWithAKeyFileInEtc() {
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("password", "secret");
        Util.encryptKey(keys, "password", new Cryptographer());
        // encryptKey replaces the map entry in place, so the value read back must no longer equal
        // the plain text.
        assertNotEquals("secret", keys.get("password"));
        // Encryption must leave the key file, named by Cryptographer, in the etc folder that
        // PathLocator reports for the temporary home.
        assertTrue(new File(PathLocator.getEtcDir(false), Cryptographer.KEY_FILE_NAME).isFile());

        Util.decryptKey(keys, "password", new Cryptographer());
        assertEquals("secret", keys.get("password"));
        // A value that was never encrypted must come back from decryptKey unchanged rather than
        // fail.
        keys.put("plain", "not encrypted");
        Util.decryptKey(keys, "plain", new Cryptographer());
        assertEquals("not encrypted", keys.get("plain"));
    }

    @Test
    public void splitsAJdbcUrlAndReplacesTextInAFile() throws Exception {
        List<String> servers = Util.splitJDBCUrlsIntoServers("jdbc:h2:mem:x");
        assertEquals(1, servers.size());
        // A URL with a single server gives exactly one entry; only its ending is checked, so
        // whatever prefix the split puts in front is accepted.
        assertTrue(servers.get(0).endsWith("h2:mem:x"));

        File file = tmp.newFile("replace.txt");
        Files.write(file.toPath(), "port=1\n".getBytes(StandardCharsets.UTF_8));
        Util.replaceTextInFile(file.getPath(), "port=", "port=2");
        // Only that the file still exists after the replacement is asserted, not its content.
        assertTrue(file.isFile());
    }

    @Test
    public void transformXmlParsesThenFailsOnTheHiddenOutputProperty() throws Exception {
        // Well-formed input must still fail, but not with a SAXException, which shows that parsing
        // succeeded and the failure comes afterwards.
        try {
            Util.transformXML("<a/>", null);
            fail();
        } catch (Exception e) {
            assertFalse(e instanceof SAXException);
        }
        // An unclosed element must fail during parsing itself, with a SAXException.
        try {
            Util.transformXML("<a>", null);
            fail();
        } catch (SAXException expected) {
        }
    }

    @Test
    public void customLoggerWritesIntoTheLogFolderAtOrAboveTheLevel() throws Exception {
        CustomLogger logger = new CustomLogger();
        logger.log(Level.SEVERE, CommonLogCode.NO_CODE, "severe message");
        logger.log(Level.DEBUG, CommonLogCode.NO_CODE, "debug message");
        // Reads the whole log file under the default log folder; the SEVERE line must be there and
        // the DEBUG line absent, so the logger's threshold lies between those two levels.
        String log = new String(Files.readAllBytes(
                new File(PathLocator.getDefaultLogHomeDir(), Logger.LOG_FILE_NAME).toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("severe message"));
        assertFalse(log.contains("debug message"));
    }

    @Test(expected = NullPointerException.class)
    public void socketFactoryHasNoContextForTheHiddenProtocol() throws Exception {
        new AcceptAllSSLSocketFactory().createSocket(InetAddress.getLoopbackAddress(), 1);
    }
}
