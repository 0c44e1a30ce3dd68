package com.esri.arcgis.discovery.persistence.objectstore;

/**
 * The object store may not be written.
 */
public class ObjectStorePermissionException extends ObjectStoreException {
    private static final long serialVersionUID = 1L;

    public ObjectStorePermissionException(String message) {
        super(message);
    }
}
