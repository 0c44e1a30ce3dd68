package com.esri.arcgis.discovery.util;

/**
 * Argument checks.
 */
public class Args {

    /**
     * @throws IllegalArgumentException if the argument is null
     */
    public static void checkForNull(Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException("null argument");
        }
    }

    /**
     * @throws IllegalArgumentException if the array or any of its elements is null
     */
    public static void checkForNull(Object[] args) {
        checkForNull((Object) args);
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new IllegalArgumentException("null argument " + i);
            }
        }
    }
}
