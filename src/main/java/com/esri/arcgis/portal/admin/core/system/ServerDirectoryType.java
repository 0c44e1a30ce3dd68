package com.esri.arcgis.portal.admin.core.system;

/**
 * Kinds of server directories.
 */
public enum ServerDirectoryType {
    /** Holds the site's database. */
    DB,
    /** Holds the site's search index. */
    INDEX
}
