package com.esri.arcgis.portal.admin.core.util;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * Makes TLS sockets from the given SSL context that offer every protocol the context supports,
 * for servers that do not speak the newest one, and checks host names with the given verifier.
 */
@SuppressWarnings("deprecation")
public class LenientSslSocketFactory extends SSLSocketFactory {

    public LenientSslSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        super(sslContext, hostnameVerifier);
    }

    @Override
    protected void prepareSocket(SSLSocket socket) {
        socket.setEnabledProtocols(socket.getSupportedProtocols());
    }
}
