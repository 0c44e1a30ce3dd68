// Stand-in for the gateway host's licence manager plug-in interface: the licence checks the host asks of it.
package com.esri.gw;

import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.util.json.JSONObject;

public interface GWLicenseManager {
    void init();

    boolean isLicenseValid();

    boolean canCreateNewAccount(GWUser user);

    boolean canAccountLogin(GWUser user);

    boolean canChangeUserLevel(GWUser user, GWUserLevel desiredLevel);

    boolean isLicenseLevel1Only();

    JSONObject getLicenseManagerInfo();

    byte[] getPublicKeyForEntitlementsSignatureVerification(String keyProvider);

    byte[] getPrivateKeyForSigningLicenses();

    boolean isOrgEntitlementsValid(GWRegisteredApp app, String purchaserAccountId);
}
