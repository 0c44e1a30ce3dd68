// Stand-in for the gateway host's registered app: its item and the licence provider whose key signs its entitlements.
package com.esri.gw.data;

public class GWRegisteredApp {
    private final String itemId;
    private final String keyProvider;

    public GWRegisteredApp(String itemId, String keyProvider) {
        this.itemId = itemId;
        this.keyProvider = keyProvider;
    }

    public String getItemId() {
        return itemId;
    }

    public String getKeyProvider() {
        return keyProvider;
    }
}
