/*
 * Holds the children a get-all found; the list starts empty, so no children yield an empty list.
 */
package com.esri.arcgis.discovery.persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a get-all: the children found.
 */
public class GetAllResponse {
    private List<AbstractItem> itemsList = new ArrayList<AbstractItem>();

    public List<AbstractItem> getItemsList() {
        return itemsList;
    }

    /**
     * Replaces the list without copying it; null makes the getter return null.
     */
    public void setItemsList(List<AbstractItem> itemsList) {
        this.itemsList = itemsList;
    }
}
