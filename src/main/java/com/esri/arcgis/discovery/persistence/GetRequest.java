package com.esri.arcgis.discovery.persistence;

/**
 * Asks for a container or a config item.
 */
public class GetRequest extends ItemRequest {

    public GetRequest(RequestType type, String containerName, String configItemName) {
        super(type, containerName, configItemName);
    }
}
