package com.esri.arcgis.portal.admin.core.site;

/**
 * Failure to create the site.
 */
public class SiteCreationException extends Exception {
    private static final long serialVersionUID = 1L;
}
