package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The certificates of the keystore {@value #KEYSTORE} in the etc folder, and the web server's certificate settings
 * (kept in the record {@value #WEB_SERVER_CERTIFICATE}). Listing the aliases needs no password.
 */
public class SSLManager {
    public static final String KEYSTORE = "keystore.jks";
    private static final String WEB_SERVER_CERTIFICATE = "security/webservercertificate.json";

    /**
     * @return the aliases of the keystore's entries
     */
    public List<String> listCertificates() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(PathLocator.getEtcDir(false), KEYSTORE))) {
            keyStore.load(in, null);
        }
        return Collections.list(keyStore.aliases());
    }

    public void updateWebServerCertificateConfigLocal(Map<String, String> settings) {
        SiteRecords.write(WEB_SERVER_CERTIFICATE, new org.json.JSONObject(settings));
    }
}
