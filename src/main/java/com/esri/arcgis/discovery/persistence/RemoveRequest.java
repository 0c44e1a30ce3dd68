package com.esri.arcgis.discovery.persistence;

/**
 * Asks to remove a container with everything in it, or a config item.
 */
public class RemoveRequest extends ItemRequest {

    public RemoveRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
