package com.esri.arcgis.portal.admin;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings of the portal administration, read from {@value #FILE_NAME} in the config folder.
 */
public class AdminProperties {
    /** Name of the properties file in the config folder. */
    public static final String FILE_NAME = "portal-admin.properties";

    /**
     * @return the value of the setting, or null when the setting or the file is missing
     */
    public static String get(String key) {
        File file = new File(PathFinder.getConfigDir(), FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty(key);
    }
}
