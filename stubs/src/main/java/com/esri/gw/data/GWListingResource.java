// Stand-in for the gateway host's marketplace listing: the item it sells.
package com.esri.gw.data;

public class GWListingResource {
    private final GWItem item;

    public GWListingResource(GWItem item) {
        this.item = item;
    }

    public GWItem getItem() {
        return item;
    }
}
