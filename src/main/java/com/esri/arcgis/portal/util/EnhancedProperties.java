package com.esri.arcgis.portal.util;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * A properties file that keeps its layout and comments when saved.
 */
public class EnhancedProperties extends PropertiesConfiguration {

    /**
     * Properties without a file yet; set one with {@link #setFile(java.io.File)} before saving.
     */
    public EnhancedProperties() {
    }

    /**
     * Loads the properties of the file, which is also where {@link #save()} writes.
     */
    public EnhancedProperties(String path) throws ConfigurationException {
        super(path);
    }
}
