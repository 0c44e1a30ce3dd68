package com.esri.arcgis.portal.admin.core.federation;

/**
 * The role of a server in the portal.
 */
public enum ServerRole {
    /** A server federated with the portal. */
    FEDERATED_SERVER
}
