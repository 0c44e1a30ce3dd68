package com.esri.arcgis.portal.util;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtil {

    public enum NormalizationType {
        LOWER
    }

    /**
     * @return the text in the given form, independent of the default locale; null for null
     */
    public static String normalize(String text, NormalizationType type) {
        if (text == null) {
            return null;
        }
        return type == NormalizationType.LOWER ? text.toLowerCase(Locale.ROOT) : text;
    }
}
