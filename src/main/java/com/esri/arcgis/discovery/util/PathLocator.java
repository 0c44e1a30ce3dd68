package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Locates the program's home folder and its fixed subfolders.
 * The home comes from the system property {@value #HOME_PROPERTY}; without it,
 * it is the folder {@code portal-home} under the working directory.
 */
public class PathLocator {
    /** System property that names the home folder. */
    public static final String HOME_PROPERTY = "portal.home";

    public static String getHomeDir() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isEmpty()) {
            return new File(System.getProperty("user.dir"), "portal-home").getPath();
        }
        return home;
    }

    /**
     * @return the folder that holds the log files
     */
    public static String getDefaultLogHomeDir() {
        return new File(getHomeDir(), "logs").getPath();
    }

    /**
     * @param create whether to create the folder when it is missing
     * @return the folder that holds key files and the keystore
     */
    public static String getEtcDir(boolean create) {
        File etc = new File(getHomeDir(), "etc");
        if (create) {
            etc.mkdirs();
        }
        return etc.getPath();
    }

    /**
     * @return the folder that holds statistics
     */
    public static String getDefaultStatsDir() {
        return new File(getHomeDir(), "stats").getPath();
    }
}
