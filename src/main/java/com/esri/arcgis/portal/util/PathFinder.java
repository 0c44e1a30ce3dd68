package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.PathLocator;

import java.io.File;

/**
 * Locates the portal's folders and files: fixed names under the home folder of {@link PathLocator}.
 */
public class PathFinder {

    public static String getPortalHomeDir() {
        return PathLocator.getHomeDir();
    }

    public static String getConfigDir() {
        return new File(getPortalHomeDir(), "config").getPath();
    }

    public static String getTemplateDir() {
        return new File(getPortalHomeDir(), "templates").getPath();
    }

    /**
     * @param create whether to create the folder when it is missing
     * @return the folder of the tokenized copies of the template files
     */
    public static String getTokenizedFilesDir(boolean create) {
        File dir = new File(getTemplateDir(), "tokenized");
        if (create) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * @return the gateway's settings file in the config folder
     */
    public static String getGwConfigPropertiesFilePath() {
        return new File(getConfigDir(), "gateway.properties").getPath();
    }

    /**
     * @return the gateway's portal descriptor in the config folder
     */
    public static String getGWConfigPortalXmlFilePath() {
        return new File(getConfigDir(), "gateway-portal.xml").getPath();
    }
}
