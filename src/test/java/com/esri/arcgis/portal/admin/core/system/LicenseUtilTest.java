/*
 * Checks that licence information fails to load here. It also checks how LicenseInfo decides, per
 * level, whether a user can be added, with one feature kept per level and replaced when that level
 * is added again.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.portal.admin.core.system.LicenseInfo.LicenseLevel;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseUtilTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setHome() throws Exception {
        System.setProperty("portal.home", tmp.newFolder("home").getPath());
    }

    @Test
    public void licenceInformationCannotLoadWithTheHiddenStrings() {
        try {
            // The call fails with a LinkageError, caught as the common parent of both errors named
            // below.
            LicenseUtil.getLicenseInfo();
            fail("the licence information loaded");
        } catch (LinkageError expected) {
            // ExceptionInInitializerError the first time in this JVM, NoClassDefFoundError after
        }
    }

    private static LicensedUserInfoFeature users(int count) {
        // Builds the registered-user count attached to a feature; negative counts are passed as
        // given.
        LicensedUserInfoFeature users = new LicensedUserInfoFeature();
        users.setCurrentRegisteredUsers(count);
        return users;
    }

    @Test
    public void usersFitTheLicenceOfTheirLevel() {
        LicenseInfo info = new LicenseInfo();
        // Level 2 allows 2 users with 1 registered, so one more fits; level 1 allows 0 with -1
        // registered, and still no user can be added.
        info.addFeature(new LicenseInfoFeature(LicenseLevel.LEVEL2, "l2", "l2", new Date(), 2, "1", true), users(1));
        info.addFeature(new LicenseInfoFeature(LicenseLevel.LEVEL1, "l1", "l1", new Date(), 0, "1", true), users(-1));
        assertTrue(info.canAddUser(LicenseLevel.LEVEL2));
        assertFalse(info.canAddUser(LicenseLevel.LEVEL1));

        // Adding level 2 again replaces its entry, so there are still two features; at 2 of 2 no
        // user can be added, yet the level still has enough licence.
        info.addFeature(new LicenseInfoFeature(LicenseLevel.LEVEL2, "l2", "l2", new Date(), 2, "1", true), users(2));
        assertEquals(2, info.getFeatures().size());
        assertFalse(info.canAddUser(LicenseLevel.LEVEL2));
        assertTrue(info.hasEnoughLicense(LicenseLevel.LEVEL2));

        // With the last constructor flag false, the level has neither room nor enough licence, and
        // getFeatureByLevel returns the replacement's count of 0.
        info.addFeature(new LicenseInfoFeature(LicenseLevel.LEVEL2, "l2", "l2", new Date(), 2, "1", false), users(0));
        assertFalse(info.canAddUser(LicenseLevel.LEVEL2));
        assertFalse(info.hasEnoughLicense(LicenseLevel.LEVEL2));
        assertEquals(0, info.getFeatureByLevel(LicenseLevel.LEVEL2).getCurrentRegisteredUsers());
    }
}
