package com.esri.arcgis.portal.admin.rest;

/**
 * Thrown when a request names a resource that does not exist; it answers with code 404.
 */
public class ResourceNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
