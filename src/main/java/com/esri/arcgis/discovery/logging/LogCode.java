package com.esri.arcgis.discovery.logging;

/**
 * A coded log message.
 */
public interface LogCode {

    /**
     * @return the message of this code
     */
    String message();
}
