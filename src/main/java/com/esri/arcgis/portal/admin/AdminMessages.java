package com.esri.arcgis.portal.admin;

import java.util.Arrays;

/**
 * Messages of the portal administration. A message is its name, followed by the arguments given
 * through {@link #getMessage(Object...)}.
 */
public enum AdminMessages {
    FAILED_GENERATE_TOKEN_FOR_SERVER,
    FAILED_TO_GET_URL,
    FAILED_TO_POST_URL,
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS;

    public String message() {
        return name();
    }

    public String getMessage(Object... args) {
        return name() + " " + Arrays.toString(args);
    }
}
