package com.esri.arcgis.discovery.persistence;

/**
 * The result of an existence check.
 */
public class ExistsResponse {
    private boolean exists;

    public boolean exists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }
}
