package com.esri.arcgis.discovery.persistence;

/**
 * Asks to remove a container with everything in it, or a config item.
 */
public class RemoveRequest {
    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /**
     * @param configItemName the item's name; only read for {@link RequestType#ITEM}
     */
    public RemoveRequest(RequestType type, String containerName, String configItemName) {
        this.type = type;
        this.containerName = containerName;
        this.configItemName = configItemName;
    }

    public RequestType getType() {
        return type;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getConfigItemName() {
        return configItemName;
    }
}
