package com.esri.arcgis.discovery.persistence.objectstore;

/**
 * Asks an object store to copy its contents; the file object store does nothing with it.
 */
public class CopyRequest {
}
