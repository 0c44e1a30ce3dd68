// Stand-in for the gateway host's trust manager: the JDK's trust managers over its default trust store.
package com.esri.gw.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class GWTrustManager {
    private TrustManager[] trustManagers;

    public void init() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trustManagers = factory.getTrustManagers();
    }
}
