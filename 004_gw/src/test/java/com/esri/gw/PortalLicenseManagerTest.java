package com.esri.gw;

import static org.junit.Assert.assertFalse;

import com.esri.gw.data.GWUserLevel;

import org.junit.Test;

public class PortalLicenseManagerTest {

    @Test
    public void checksRefuseMissingUser() {
        PortalLicenseManager licenseManager = new PortalLicenseManager();
        assertFalse(licenseManager.canCreateNewAccount(null));
        assertFalse(licenseManager.canAccountLogin(null));
        assertFalse(licenseManager.canChangeUserLevel(null, GWUserLevel.LEVEL1));
    }
}
