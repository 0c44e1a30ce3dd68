/*
 * Checks that PortalLicenseManager reports the license manager info the site stored and refuses
 * every check for a null user. A temporary folder serves as portal.home, with a config-store
 * folder created in it before the tests run.
 */
package com.esri.gw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.gw.data.GWUserLevel;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalLicenseManagerTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void createSite() {
        System.setProperty("portal.home", home.getRoot().getAbsolutePath());
        new File(home.getRoot(), "config-store").mkdirs();
    }

    @Test
    public void licenseManagerInfoIsWhatTheSiteStored() {
        String stored = "{\"url\":\"https://localhost:27000\",\"licenses\":[1,2]}";
        SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(LicenseManagerInfo.fromJSONString(stored));
        // similar compares the JSON structurally, so key order does not matter.
        assertTrue(new JSONObject(stored).similar(new PortalLicenseManager().getLicenseManagerInfo()));
    }

    @Test
    public void checksRefuseMissingUser() {
        PortalLicenseManager licenseManager = new PortalLicenseManager();
        // A null user is expected to be refused, not to cause an exception.
        assertFalse(licenseManager.canCreateNewAccount(null));
        assertFalse(licenseManager.canAccountLogin(null));
        assertFalse(licenseManager.canChangeUserLevel(null, GWUserLevel.LEVEL1));
    }
}
