package com.esri.arcgis.portal.util;

/**
 * Stream helpers of the portal: those of the discovery library.
 */
public class StreamUtil extends com.esri.arcgis.discovery.util.StreamUtil {

    protected StreamUtil() {
    }
}
