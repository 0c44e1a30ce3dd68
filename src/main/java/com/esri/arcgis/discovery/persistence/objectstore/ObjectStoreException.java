/*
 * Checked base failure of the object store; ObjectNotFoundException and
 * ObjectStorePermissionException extend it, so catching this type also catches both.
 */
package com.esri.arcgis.discovery.persistence.objectstore;

/**
 * An object store operation failed.
 */
public class ObjectStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectStoreException(String message) {
        super(message);
    }

    public ObjectStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
