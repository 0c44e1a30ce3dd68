package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes shared by every component.
 */
public enum CommonLogCode implements LogCode {
    /** A message without a code: the text given with it is the whole message. */
    NO_CODE;

    @Override
    public String message() {
        return "";
    }
}
