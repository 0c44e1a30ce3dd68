package com.esri.arcgis.discovery.persistence;

/**
 * Asks to store a container, or a config item with its content.
 */
public class PutRequest {
    private final RequestType type;
    private final AbstractItem item;

    /**
     * @param item a {@link Container} for {@link RequestType#CONTAINER}, a {@link ConfigItem} for {@link RequestType#ITEM}
     */
    public PutRequest(RequestType type, AbstractItem item) {
        this.type = type;
        this.item = item;
    }

    public RequestType getType() {
        return type;
    }

    public AbstractItem getItem() {
        return item;
    }
}
