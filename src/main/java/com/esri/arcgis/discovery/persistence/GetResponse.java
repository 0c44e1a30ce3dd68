package com.esri.arcgis.discovery.persistence;

/**
 * The result of a get: the entry found, or null.
 */
public class GetResponse {
    private AbstractItem item;

    public AbstractItem getItem() {
        return item;
    }

    public void setItem(AbstractItem item) {
        this.item = item;
    }
}
