package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * How a backup is imported.
 */
public enum BackupRestoreMode {
    /** The imported site replaces the existing one whole. */
    FULL
}
