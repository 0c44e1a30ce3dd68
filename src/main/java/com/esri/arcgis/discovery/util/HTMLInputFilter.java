package com.esri.arcgis.discovery.util;

import java.util.regex.Pattern;

/**
 * Removes HTML tags and comments from input text and keeps every other character,
 * so text such as JSON passes unchanged.
 */
public class HTMLInputFilter {
    private static final Pattern TAG = Pattern.compile("<!--.*?-->|<[/!?]?[a-zA-Z][^<>]*>", Pattern.DOTALL);

    /**
     * @param debug unused; kept for the callers that pass it
     */
    public HTMLInputFilter(boolean debug) {
    }

    public String filter(String input) {
        return TAG.matcher(input).replaceAll("");
    }
}
