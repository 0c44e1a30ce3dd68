package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;

public class SharingAPIClient {
    public SharingAPIClient(ConfigPersistenceConnection connection) {
    }

    public int getUsersCountInLevel(String level) {
        return -1;
    }
}
