package com.esri.arcgis.discovery.admin.security;

/**
 * Kinds of user and group stores.
 */
public enum IdentityStoreType {
    /** The store built into the program. */
    BUILTIN
}
