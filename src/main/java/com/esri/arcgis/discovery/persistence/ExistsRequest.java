package com.esri.arcgis.discovery.persistence;

/**
 * Asks whether a container or a config item exists.
 */
public class ExistsRequest extends ItemRequest {

    public ExistsRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
