package com.esri.arcgis.portal.admin.core.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The referer that tokens are requested for and requests are sent with: the name of this machine.
 */
public class DefaultReferer {
    public static String value = localHostName();

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
