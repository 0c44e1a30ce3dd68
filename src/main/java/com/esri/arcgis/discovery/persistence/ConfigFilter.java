package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/**
 * Chooses the entries that a get-all request returns.
 */
public interface ConfigFilter {

    /**
     * @param name the name of the entry
     * @param content the content of the entry, or null if it has none
     * @return whether the entry is returned
     */
    boolean accept(String name, InputStream content) throws Exception;
}
