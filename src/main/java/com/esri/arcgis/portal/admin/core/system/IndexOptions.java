package com.esri.arcgis.portal.admin.core.system;

/**
 * Ways to rebuild the site's index.
 */
public enum IndexOptions {
    /** The index is rebuilt from index files in a folder. */
    FILE_MODE
}
