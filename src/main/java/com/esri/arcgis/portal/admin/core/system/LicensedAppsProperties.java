package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteRecords;

import java.util.HashMap;
import java.util.Map;

/**
 * The site's licensed apps: one JSON object in the record {@value #LICENSED_APPS}, by licence key.
 */
public class LicensedAppsProperties {
    private static final String LICENSED_APPS = "system/licensedapps.json";

    /**
     * @return the infos of the licensed apps by licence key; none if the site has no such record
     */
    public static Map<String, Object> getLicensedAppInfos() {
        JSONObject record = SiteRecords.read(LICENSED_APPS);
        return record == null ? new HashMap<String, Object>() : record.toMap();
    }
}
