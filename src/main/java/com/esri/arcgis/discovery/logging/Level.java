package com.esri.arcgis.discovery.logging;

/**
 * Log levels, from the most severe to the most detailed.
 */
public enum Level {
    OFF, SEVERE, WARNING, INFO, FINE, VERBOSE, DEBUG;

    /**
     * Returns the level with the given name, ignoring case.
     *
     * @throws IllegalArgumentException if no level has that name
     */
    public static Level parse(String name) {
        return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
