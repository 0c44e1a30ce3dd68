package com.esri.arcgis.portal.admin.core.site.backuprestore;

import com.esri.arcgis.portal.admin.core.util.ConfigUtil;

/**
 * Constants of site backups and restores.
 */
public class BackupRestoreConstants {
    /** Names of the files that are not copied into a content store: the backup's description of its store. */
    public static final String[] EXCLUDED_FILES = { ConfigUtil.CONTENT_STORE_JSON_FILE };
}
