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
 * (kept in the record {@value #WEB_SERVER_CERTIFICATE}). The keystore's password is the system property
 * {@value #KEYSTORE_PASSWORD_PROPERTY}; without it the keystore is read unchecked.
 */
public class SSLManager {
    public static final String KEYSTORE = "keystore.jks";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "portal.keystore.password";
    private static final String WEB_SERVER_CERTIFICATE = "security/webservercertificate.json";

    /**
     * @return the aliases of the keystore's entries
     */
    public List<String> listCertificates() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        String password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY);
        try (InputStream in = new FileInputStream(new File(PathLocator.getEtcDir(false), KEYSTORE))) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return Collections.list(keyStore.aliases());
    }

    public void updateWebServerCertificateConfigLocal(Map<String, String> settings) {
        SiteRecords.write(WEB_SERVER_CERTIFICATE, new org.json.JSONObject(settings));
    }
}
