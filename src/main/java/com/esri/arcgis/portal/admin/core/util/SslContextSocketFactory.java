package com.esri.arcgis.portal.admin.core.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes TLS sockets from the given SSL context for a connection scheme of the HTTP client.
 */
@SuppressWarnings("deprecation")
public class SslContextSocketFactory extends SSLSocketFactory {

    public SslContextSocketFactory(SSLContext sslContext) {
        super(sslContext);
    }
}
