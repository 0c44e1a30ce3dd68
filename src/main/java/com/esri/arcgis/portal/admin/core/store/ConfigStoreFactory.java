package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/**
 * Locates the site's config store: the folder {@value #CONFIG_STORE_DIR} under the home folder.
 */
public class ConfigStoreFactory {
    /** Name of the config store folder under the home folder. */
    public static final String CONFIG_STORE_DIR = "config-store";

    public static ConfigPersistenceConnection getConfigStoreConnection() {
        return new ConfigPersistenceConnection()
                .setConnectionString(new File(PathFinder.getPortalHomeDir(), CONFIG_STORE_DIR).getPath());
    }
}
