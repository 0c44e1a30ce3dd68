package com.esri.arcgis.discovery.persistence;

/**
 * What a request acts on.
 */
public enum RequestType {
    CONTAINER, ITEM
}
