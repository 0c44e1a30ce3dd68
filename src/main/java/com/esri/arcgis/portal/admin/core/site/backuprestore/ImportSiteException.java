package com.esri.arcgis.portal.admin.core.site.backuprestore;

/**
 * Unchecked failure to import a site.
 */
public class ImportSiteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ImportSiteException(Throwable cause) {
        super(cause);
    }
}
