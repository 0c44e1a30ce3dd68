package com.esri.arcgis.discovery.persistence;

/**
 * A request about a container or a config item in it.
 */
public abstract class ItemRequest {
    private final RequestType type;
    private final String containerName;
    private final String configItemName;

    /**
     * @param configItemName the item's name; only read for {@link RequestType#ITEM}
     */
    protected ItemRequest(RequestType type, String containerName, String configItemName) {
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
